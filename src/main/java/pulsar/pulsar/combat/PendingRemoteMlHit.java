package pulsar.pulsar.combat;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * A hit captured with attacker, victim, both combat states, suppression flags and its feature
 * vector, so it can be scored after the hit itself. damageApplied is stored independently of
 * hit.damageApplied.
 */
public final class PendingRemoteMlHit {
    public final Player attacker;
    public final Player victimPlayer;
    public final LivingEntity victimEntity;
    public final PlayerCombatState state;
    public final PlayerCombatState victimState;
    public final HitInfo hit;
    public final long timeMs;
    public final boolean damageApplied;
    public final boolean suppressAfkVictim;
    public final boolean suppressInsideHitbox;
    public final boolean suppressMountedCombat;
    public final boolean detectionWarmup;
    public final FeatureVector features;
    public final String playerId;
    public final String playerName;

    public PendingRemoteMlHit(Player attacker, Player victimPlayer, LivingEntity victimEntity, PlayerCombatState state,
                              PlayerCombatState victimState, HitInfo hit, long timeMs, boolean damageApplied,
                              boolean suppressAfkVictim, boolean suppressInsideHitbox, boolean suppressMountedCombat,
                              boolean detectionWarmup, FeatureVector features, String playerId, String playerName) {
        this.attacker = attacker;
        this.victimPlayer = victimPlayer;
        // victimEntity falls back to victimPlayer, so it is non-null whenever either argument is.
        this.victimEntity = victimEntity != null ? victimEntity : victimPlayer;
        this.state = state;
        this.victimState = victimState;
        this.hit = hit;
        this.timeMs = timeMs;
        this.damageApplied = damageApplied;
        this.suppressAfkVictim = suppressAfkVictim;
        this.suppressInsideHitbox = suppressInsideHitbox;
        this.suppressMountedCombat = suppressMountedCombat;
        this.detectionWarmup = detectionWarmup;
        this.features = features;
        this.playerId = playerId;
        this.playerName = playerName;
    }
}
