/*
 * Reads total and available RAM, free internal storage, core count and primary ABI in one call to
 * inspect. From these it derives a performance tier, a generic model-loading flag and a token
 * budget, all frozen in an immutable Snapshot. Snapshot.canLoad tests one specific catalog model
 * against those same readings, and label formats them for display.
 */
package com.jaltebex.mikecelular;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

public final class DeviceCapabilityAdvisor {

    public enum Tier { ESSENTIAL, BALANCED, MAXIMUM }

    public static final class Snapshot {
        public final Tier tier;
        public final long totalRamGb;
        public final long availableRamMb;
        public final long freeBytes;
        public final int cores;
        public final boolean arm64;
        public final boolean canLoadModel;
        public final int tokenBudget;
        Snapshot(Tier tier, long totalRamGb, long availableRamMb, long freeBytes, int cores, boolean arm64, boolean canLoadModel, int tokenBudget) {
            this.tier = tier; this.totalRamGb = totalRamGb; this.availableRamMb = availableRamMb;
            this.freeBytes = freeBytes; this.cores = cores; this.arm64 = arm64;
            this.canLoadModel = canLoadModel; this.tokenBudget = tokenBudget;
        }
        public String label() {
            String name = tier == Tier.ESSENTIAL ? "Essencial" : tier == Tier.MAXIMUM ? "Máximo" : "Equilibrado";
            return "Perfil local " + name + ": " + availableRamMb + " MB RAM livre, "
                    + (freeBytes / (1024 * 1024)) + " MB livres, " + cores + " núcleos"
                    + (arm64 ? ", ARM64" : ", ABI sem runtime ARM64");
        }
        /**
         * Requires ARM64 as the primary ABI, free storage of at least the model size plus 256 MiB,
         * and enough available RAM; for QWEN_05B that is 759,835,488 free bytes and 3072 MB.
         */
        public boolean canLoad(LocalModelCatalog.Model model) {
            if (model == null || !arm64) return false;
            long margin = 256L * 1024L * 1024L;
            return freeBytes >= model.sizeBytes + margin && availableRamMb >= model.minimumRamMb;
        }
    }

    private DeviceCapabilityAdvisor() {}

    public static Snapshot inspect(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no ActivityManager the MemoryInfo stays zeroed, so totalGb clamps to 1 and
        // availableMb to 0, which yields ESSENTIAL and canLoad false.
        if (am != null) am.getMemoryInfo(mi);
        StatFs fs = new StatFs(context.getFilesDir().getAbsolutePath());
        long free = fs.getAvailableBytes();
        // Integer division floors, so a device reporting 7.5 GiB counts as 7 and cannot reach
        // MAXIMUM.
        long totalGb = Math.max(1L, mi.totalMem / (1024L * 1024L * 1024L));
        long availableMb = Math.max(0L, mi.availMem / (1024L * 1024L));
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        // Only the first (preferred) ABI is checked, so a device that merely also lists arm64-v8a
        // counts as non-ARM64.
        boolean arm64 = Build.SUPPORTED_ABIS.length > 0 && "arm64-v8a".equalsIgnoreCase(Build.SUPPORTED_ABIS[0]);
        // Under 4 GiB or at most 4 cores gives ESSENTIAL; MAXIMUM needs 8 GiB, 8 cores and 2048 MB
        // available; anything else, such as 6 GiB with 8 cores, is BALANCED.
        Tier tier = totalGb < 4 || cores <= 4 ? Tier.ESSENTIAL : (totalGb >= 8 && cores >= 8 && availableMb >= 2048 ? Tier.MAXIMUM : Tier.BALANCED);
        // A fixed 700 MiB storage and 700 MB RAM floor, independent of any particular model;
        // canLoad applies per-model limits.
        boolean canLoad = arm64 && free >= 700L * 1024L * 1024L && availableMb >= 700;
        int budget = tier == Tier.ESSENTIAL ? 128 : (tier == Tier.MAXIMUM ? 384 : 256);
        return new Snapshot(tier, totalGb, availableMb, free, cores, arm64, canLoad, budget);
    }
}
