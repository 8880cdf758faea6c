/*
 * Declares a callback that writes its content to a data output stream.
 */
package pulsar.pulsar.net;

import java.io.DataOutputStream;
import java.io.IOException;

public interface IOSink { void write(DataOutputStream out) throws IOException; }
