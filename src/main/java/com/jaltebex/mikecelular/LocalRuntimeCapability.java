/*
 * Decides whether the device can run the local runtime. Eligibility depends only on whether the
 * primary ABI is arm64-v8a; total RAM is measured and reported but never affects the decision.
 */
package com.jaltebex.mikecelular;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

public final class LocalRuntimeCapability {
    public static final class Result {
        public final boolean runtimeEligible;
        public final boolean arm64;
        public final boolean apiEligible;
        public final long totalRamMb;
        public final String reason;

        Result(boolean runtimeEligible, boolean arm64, boolean apiEligible, long totalRamMb, String reason) {
            this.runtimeEligible = runtimeEligible;
            this.arm64 = arm64;
            this.apiEligible = apiEligible;
            this.totalRamMb = totalRamMb;
            this.reason = reason;
        }

        /**
         * Example output: "runtime ARM64 elegível; RAM 4096 MB; ARM64=true; API=true".
         */
        public String summary() {
            return String.format(Locale.ROOT,
                    "%s; RAM %d MB; ARM64=%s; API=%s", reason, totalRamMb, arm64, apiEligible);
        }
    }

    private LocalRuntimeCapability() {}

    public static Result detect(Context context) {
        // Only the first, preferred ABI counts, so a device that lists arm64-v8a second is treated
        // as not ARM64.
        boolean arm64 = Build.SUPPORTED_ABIS.length > 0
                && "arm64-v8a".equalsIgnoreCase(Build.SUPPORTED_ABIS[0]);
        // The API level is not checked; every level is treated as eligible.
        boolean apiEligible = true;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) manager.getMemoryInfo(memory);
        // Converts bytes to whole megabytes, e.g. 4,294,967,296 becomes 4096. The value is 0 when
        // no ActivityManager is available, because MemoryInfo is then never filled.
        long ramMb = memory.totalMem / (1024L * 1024L);
        boolean runtimeEligible = arm64 && apiEligible;
        String reason = runtimeEligible
                ? "runtime ARM64 elegível"
                : "fallback determinístico: ABI/API incompatível";
        return new Result(runtimeEligible, arm64, apiEligible, ramMb, reason);
    }
}
