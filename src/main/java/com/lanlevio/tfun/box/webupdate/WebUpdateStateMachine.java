/*
 * Computes the next WebUpdateState for activating, confirming and rolling back a web version,
 * throwing WebUpdateException for transitions that are not allowed. Each transition copies its
 * input and returns the changed copy, leaving the input as it was. Rollback takes two calls:
 * planRollback names the version to blacklist and the version to fall back to, and finishRollback
 * records the outcome with whatever stable version the caller actually ended up with.
 */
package com.lanlevio.tfun.box.webupdate;

/**
 * Web 热更新状态转换的纯逻辑内核。
 *
 * <p>该类不访问文件系统与 Android API。
 */
final class WebUpdateStateMachine {

    private WebUpdateStateMachine() {}

    /**
     * 将一次已经安装完成的下载标记为待确认。
     *
     * <p>这里只校验状态转换，拒绝非法的转换。
     */
    static WebUpdateState beginActivation(
        WebUpdateState current,
        int targetVersion,
        long currentNativeVersionCode,
        long nowMillis
    ) throws WebUpdateException {
        // Checks run in order: an existing pending version, then a target not above the stable
        // version, then a target already failed locally. Example: with stable 5, target 5 throws
        // VERSION_NOT_NEWER, while target 6 gives pending 6 with previousStable 5.
        if (current.pendingVersion != null) {
            throw new WebUpdateException(
                "UPDATE_IN_PROGRESS",
                "已有 Web 版本等待启动确认"
            );
        }
        if (current.stableVersion != null && targetVersion <= current.stableVersion) {
            throw new WebUpdateException(
                "VERSION_NOT_NEWER",
                "Web 版本不高于当前稳定版本"
            );
        }
        if (current.failedVersions.contains(targetVersion)) {
            throw new WebUpdateException(
                "VERSION_ALREADY_FAILED",
                "Web 版本已被本机标记为失败"
            );
        }

        final WebUpdateState next = current.copy();
        // Stable stays unchanged until confirm; previousStable remembers it for a later rollback.
        next.previousStableVersion = current.stableVersion;
        next.pendingVersion = targetVersion;
        next.nativeVersionCode = currentNativeVersionCode;
        next.pendingLaunchStarted = true;
        next.pendingStartedAt = nowMillis;
        return next;
    }

    static WebUpdateState confirm(
        WebUpdateState current,
        int confirmedVersion
    ) throws WebUpdateException {
        if (current.pendingVersion == null) {
            // Confirming a version that is already stable while nothing is pending returns an
            // unchanged copy, so a repeated confirmation does not fail.
            if (current.stableVersion != null && current.stableVersion == confirmedVersion) {
                return current.copy();
            }
            throw new WebUpdateException(
                "NO_PENDING_UPDATE",
                "当前没有等待确认的 Web 版本"
            );
        }
        if (current.pendingVersion != confirmedVersion) {
            throw new WebUpdateException(
                "PENDING_VERSION_MISMATCH",
                "确认的 Web 版本与待确认版本不一致"
            );
        }

        final WebUpdateState next = current.copy();
        // previousStableVersion keeps its value from before the confirmation.
        next.stableVersion = confirmedVersion;
        next.pendingVersion = null;
        next.pendingLaunchStarted = false;
        next.pendingStartedAt = null;
        return next;
    }

    /**
     * 规划一次回滚；请求的版本不是当前待确认版本时返回 null。
     */
    static RollbackPlan planRollback(
        WebUpdateState current,
        Integer requestedVersion
    ) {
        // A requested version that is not the current pending one yields null, so a stale rollback
        // request cannot affect a different version.
        if (
            requestedVersion != null
                && (
                    current.pendingVersion == null
                        || !requestedVersion.equals(current.pendingVersion)
                )
        ) {
            return null;
        }

        // Example: pending 7 with previousStable 5 plans to fail 7 and return to 5; if
        // previousStable is null, the stable value becomes the target.
        if (current.pendingVersion != null) {
            final Integer target = current.previousStableVersion != null
                ? current.previousStableVersion
                : current.stableVersion;
            return new RollbackPlan(current.pendingVersion, target);
        }
        // With nothing pending, the stable version itself is the one to fail; for example stable 6
        // with previous 4 plans to fail 6 and target 4.
        if (current.stableVersion != null) {
            return new RollbackPlan(
                current.stableVersion,
                current.previousStableVersion
            );
        }
        // With no versions at all the plan is empty, and finishRollback then adds nothing to the
        // failed list.
        return new RollbackPlan(null, null);
    }

    static WebUpdateState finishRollback(
        WebUpdateState current,
        RollbackPlan plan,
        Integer replacementStableVersion,
        long currentNativeVersionCode
    ) {
        final WebUpdateState next = current.copy();
        if (plan.failedVersion != null) {
            next.failedVersions.add(plan.failedVersion);
        }
        // The replacement comes from the caller and may differ from plan.targetVersion;
        // previousStable is always cleared, so a following rollback plan has no earlier version to
        // target.
        next.stableVersion = replacementStableVersion;
        next.previousStableVersion = null;
        next.pendingVersion = null;
        next.nativeVersionCode = currentNativeVersionCode;
        next.pendingLaunchStarted = false;
        next.pendingStartedAt = null;
        return next;
    }

    /**
     * Pair produced by planRollback and consumed by finishRollback; either field may be null.
     */
    static final class RollbackPlan {

        // 需要写入本机失败黑名单的版本
        final Integer failedVersion;
        // 回滚后应尝试打开的版本
        final Integer targetVersion;

        RollbackPlan(Integer failedVersion, Integer targetVersion) {
            this.failedVersion = failedVersion;
            this.targetVersion = targetVersion;
        }
    }
}
