/*
 * Replaces method_53024 on class_2658 so that the instance is passed to handler.method_52780 and
 * any RuntimeException it throws is rethrown outside a Flashback replay but swallowed during one,
 * with a warning logged for at most the first eight such failures.
 */
package com.lorrino.flashbackfixes.mixin;

import com.moulberry.flashback.Flashback;

import net.minecraft.class_2658;
import net.minecraft.class_8705;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_2658.class)
public class MixinClientboundCustomPayloadPacket {

    /**
     * This count is static, so all instances share one budget of eight warnings for the life of
     * the class, and the shown code never restores it between replays.
     */
    @Unique
    private static int flashbackFixes$remainingReplayPayloadWarnings = 8;

    @Overwrite
    public void method_53024(class_8705 handler) {
        try {
            handler.method_52780((class_2658) (Object) this);
        } catch (RuntimeException exception) {
            // Outside a replay the exception propagates as before, so failures are only tolerated
            // during replay playback.
            if (!Flashback.isInReplay()) {
                throw exception;
            }

            // Only log the first few failures to avoid flooding the log during a replay
            if (flashbackFixes$remainingReplayPayloadWarnings > 0) {
                Flashback.LOGGER.warn("Skipped custom payload that failed while handling Flashback replay", exception);
                flashbackFixes$remainingReplayPayloadWarnings--;
            }
        }
    }
}
