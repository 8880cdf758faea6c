/*
 * Queries block state ids by block position and whether chunks are loaded.
 */
package pulsar.api;

public interface PacketWorld {

    int getBlockStateId(int x, int y, int z);

    boolean isChunkLoaded(int chunkX, int chunkZ);
}
