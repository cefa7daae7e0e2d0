package com.callemex.toolbox.transverse.service.impl;

import com.callemex.toolbox.transverse.exception.TechnicalException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Promotion service used to promote a freshly downloaded version from a temporary staging
 * folder ({@code update_tmp}) to the application installation root, then relaunch the
 * application via the root-level launcher.
 * </p>
 * <p>
 * Steps:
 * <ol>
 *   <li>Checks whether the current process was started from {@code update_tmp}.</li>
 *   <li>Replaces {@code app/} and {@code runtime/} by copying the fresh tree into a temporary
 *       sibling folder and moving it over the root folder (with retries).</li>
 *   <li>Copies the root launcher and its icon (if present).</li>
 *   <li>Optionally creates a deferred cleanup flag to delete {@code update_tmp} on next start.</li>
 *   <li>Relaunches the root launcher via an external PowerShell script (CMD fallback) so that
 *       the current JVM can exit immediately afterwards.</li>
 * </ol>
 * </p>
 */
public class PromotionService {

    private static final Logger logger = LoggerFactory.getLogger(PromotionService.class);

    /** Number of attempts for file operations that may fail transiently. */
    private static final int RETRIES = 5;
    /** Delay between retries in ms. */
    private static final long RETRY_SLEEP_MS = 350;

    /**
     * Perform the promotion from {@code update_tmp} to the root installation directory.
     *
     * @param installDir                   root installation folder (where runtime/, app/, launcher.exe live)
     * @param launcherFileName             file name of the root-level launcher binary (e.g., "RetailToolbox.exe")
     * @param relaunchArgs                 program args to relaunch the promoted launcher with
     * @param cleanupUpdateTmpNextRun      if true, create a deferred cleanup flag to delete update_tmp on next startup
     * @return {@code true} if a promotion was performed, otherwise {@code false}
     * @throws TechnicalException in case of promotion or relaunch failure
     */
    public boolean performPromotion(Path installDir,
                                    String launcherFileName,
                                    List<String> relaunchArgs,
                                    boolean cleanupUpdateTmpNextRun) throws TechnicalException {

        // Detect if this process was launched from update_tmp
        String cmdPath = ProcessHandle.current().info().command().orElse("");
        // The match is case-insensitive and accepts "update_tmp" anywhere in the executable path.
        // When the OS does not report the command, the empty string means no promotion and the
        // method returns false.
        boolean runningFromUpdateTmp = (cmdPath != null) && cmdPath.toLowerCase().contains("update_tmp");
        if (!runningFromUpdateTmp) {
            logger.info("[Promotion] Not started from update_tmp; nothing to promote.");
            return false;
        }
        logger.info("[Promotion] Started from update_tmp → promoting to root…");

        // Staging and root use the same relative layout (app/, runtime/, launcher, launcher.ico),
        // so each update path has a root counterpart.
        Path updateTmp = installDir.resolve("update_tmp");
        Path updateApp = updateTmp.resolve("app");
        Path updateRt  = updateTmp.resolve("runtime");
        Path updateLauncher = updateTmp.resolve(launcherFileName);
        Path updateIcon     = updateTmp.resolve(launcherFileName + ".ico");

        Path rootApp = installDir.resolve("app");
        Path rootRt  = installDir.resolve("runtime");
        Path rootLauncher = installDir.resolve(launcherFileName);
        Path rootIcon     = installDir.resolve(launcherFileName + ".ico");

        // --- Validate staged content
        if (!Files.exists(updateApp) || !Files.isDirectory(updateApp)) {
            // All staged content is checked before anything in the root is touched, so an
            // incomplete staging folder leaves the current installation intact.
            throw new TechnicalException(4,
                    "Promotion failed: missing update_tmp/app");
        }
        if (!Files.exists(updateRt) || !Files.isDirectory(updateRt)) {
            throw new TechnicalException(4,
                    "Promotion failed: missing update_tmp/runtime");
        }
        if (!Files.exists(updateLauncher)) {
            throw new TechnicalException(4,
                    "Promotion failed: missing update_tmp/" + launcherFileName);
        }

        // --- Replace trees in root via recursive copy (tmp + final move)
        copyDirReplaceWithRetries(updateApp, rootApp);
        // The trees are replaced one after the other, not as a unit. If the runtime replacement
        // throws, root app/ is already the new version.
        copyDirReplaceWithRetries(updateRt, rootRt);

        // --- Copy launcher + optional icon
        copyFileWithRetries(updateLauncher, rootLauncher);
        if (Files.exists(updateIcon)) {
            copyFileWithRetries(updateIcon, rootIcon);
        }

        // --- Optionally flag deferred cleanup for next run
        if (cleanupUpdateTmpNextRun) {
            markDeferredCleanup(installDir);
        }

        // --- External relaunch: wait for current PID, then start root launcher detached
        relaunchRootLauncherViaExternalScript(rootLauncher, relaunchArgs, updateTmp);

        return true;
    }

    // ========================================================================
    // File system helpers
    // ========================================================================

    /**
     * Replace final directory {@code targetDir} with {@code sourceDir} content (recursive copy),
     * using a temporary sibling folder and retries.
     */
    private void copyDirReplaceWithRetries(Path sourceDir, Path targetDir) throws TechnicalException {
        Path parent = targetDir.getParent();
        // The timestamp suffix keeps the temporary name unique across runs. Using a sibling of the
        // target keeps the final move on the same volume, which gives the atomic move a chance.
        String tmpName = targetDir.getFileName().toString() + ".tmp_promote_" + System.currentTimeMillis();
        Path tmpDir = parent.resolve(tmpName);

        try {
            // Clears any leftover with the same name before copying into it.
            deleteIfExistsWithRetry(tmpDir);
            copyTree(sourceDir, tmpDir);
            // After a successful move, tmpDir no longer exists, so the cleanup in finally has
            // nothing to remove.
            replaceDirectoryAtomically(tmpDir, targetDir);
        } catch (IOException e) {
            throw new TechnicalException(4,
                    "Promotion failed while replacing dir: " + targetDir, e);
        } finally {
            // Best-effort cleanup of tmp
            try { deleteIfExistsWithRetry(tmpDir); } catch (Exception ignore) {}
        }
    }

    /** Recursively copies {@code src} to {@code dst}, replacing existing files. */
    private void copyTree(Path src, Path dst) throws IOException {
        Files.createDirectories(dst);
        try (Stream<Path> stream = Files.walk(src)) {
            // Files.walk yields src itself first. Its relative path is empty, so it resolves to
            // dst, which already exists.
            stream.forEach(path -> {
                Path relative = src.relativize(path);
                Path target = dst.resolve(relative);
                try {
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(target);
                    } else {
                        // The parent is created again for every file, so this works even if the
                        // walk order gives a file before its directory entry.
                        Files.createDirectories(target.getParent());
                        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                } catch (IOException e) {
                    // The lambda cannot throw a checked exception, so the IOException is wrapped
                    // here and unwrapped below to keep this method's IOException contract.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException ue) {
            throw ue.getCause();
        }
    }

    /** Move a tmp dir onto final dir (deleting final first if needed). */
    private void replaceDirectoryAtomically(Path tmpDir, Path finalDir) throws IOException, TechnicalException {
        // Ensure final is removed (with retries)
        if (Files.exists(finalDir)) {
            // The old directory is removed first because a move onto a non-empty directory fails
            // even with REPLACE_EXISTING.
            deleteWithRetries(finalDir);
        }
        // Move with retries
        moveWithRetries(tmpDir, finalDir);
    }

    private void copyFileWithRetries(Path src, Path dst) throws TechnicalException {
        try {
            Files.createDirectories(dst.getParent());
        } catch (IOException ignore) {}
        // At most RETRIES attempts. A pause follows every failure, including the last one, so the
        // worst case adds 5 × 350 ms = 1750 ms before the exception.
        for (int i = 0; i < RETRIES; i++) {
            try {
                // REPLACE_EXISTING lets the launcher overwrite the previous one. COPY_ATTRIBUTES
                // keeps timestamps and attributes where the file system supports them.
                Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                return;
            } catch (IOException e) {
                sleepQuiet(RETRY_SLEEP_MS);
                if (i == RETRIES - 1) {
                    throw new TechnicalException(4,
                            "Unable to copy file: " + src + " -> " + dst, e);
                }
            }
        }
    }

    private void moveWithRetries(Path src, Path dst) throws TechnicalException {
        for (int i = 0; i < RETRIES; i++) {
            try {
                // Try atomic move first, then fall back to a replacing move
                Files.move(src, dst, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (IOException atomicFail) {
                try {
                    Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
                    return;
                } catch (IOException e) {
                    sleepQuiet(RETRY_SLEEP_MS);
                    if (i == RETRIES - 1) {
                        throw new TechnicalException(4,
                                "Unable to move: " + src + " -> " + dst, e);
                    }
                }
            }
        }
    }

    private void deleteWithRetries(Path path) throws TechnicalException {
        for (int i = 0; i < RETRIES; i++) {
            try {
                // The type is checked on every attempt, so a path that disappears between attempts
                // falls through to deleteIfExists and counts as success.
                if (Files.isDirectory(path)) {
                    // recursive delete
                    deleteDirectoryRecursively(path);
                } else {
                    Files.deleteIfExists(path);
                }
                return;
            } catch (IOException e) {
                sleepQuiet(RETRY_SLEEP_MS);
                if (i == RETRIES - 1) {
                    throw new TechnicalException(4,
                            "Unable to delete: " + path, e);
                }
            }
        }
    }

    private void deleteIfExistsWithRetry(Path path) throws TechnicalException {
        if (Files.exists(path)) {
            deleteWithRetries(path);
        }
    }

    private void deleteDirectoryRecursively(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse lexical order visits children before their parent directory, so each
            // directory is empty when its turn comes.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try { Files.deleteIfExists(p); } catch (IOException e) { throw new UncheckedIOException(e); }
                    });
        } catch (UncheckedIOException ue) {
            throw ue.getCause();
        }
    }

    private void sleepQuiet(long ms) {
        // The interrupt flag is restored so callers can still see the interruption. The retry loop
        // itself keeps going.
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    /**
     * Creates a deferred-cleanup flag file to have update_tmp removed at the next startup.
     */
    private void markDeferredCleanup(Path installDir) {
        // The flag is written inside root app/, which was just replaced by the promoted tree, so
        // the next start from the root finds it. CREATE with TRUNCATE_EXISTING overwrites an older
        // flag with the current timestamp.
        Path flag = installDir.resolve("app/.cleanup_update_tmp");
        try {
            Files.writeString(flag, Long.toString(System.currentTimeMillis()), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            logger.info("[Promotion] Deferred cleanup flag created: {}", flag);
        } catch (IOException e) {
            // Best-effort: log and continue
            logger.warn("[Promotion] Unable to create deferred cleanup flag: {}", e.getMessage());
        }
    }

    // ========================================================================
    // External PowerShell relauncher
    // ========================================================================

    /**
     * Write a small PowerShell script (and a CMD fallback) in {@code update_tmp} that waits for
     * this PID to exit, then launches the promoted root launcher (detached). Finally, the current JVM exits.
     *
     * @param rootLauncher path to the promoted launcher (e.g. C:\...\RetailToolbox.exe)
     * @param args arguments to pass to the promoted launcher
     * @param updateTmpDir staging folder (update_tmp) where the script is written
     */
    public static void relaunchRootLauncherViaExternalScript(Path rootLauncher, List<String> args, Path updateTmpDir) throws TechnicalException {
        Objects.requireNonNull(rootLauncher, "rootLauncher");
        Objects.requireNonNull(updateTmpDir, "updateTmpDir");

        try {
            String jvmName = ManagementFactory.getRuntimeMXBean().getName();
            // The runtime MXBean name takes the form "pid@host" on common JVMs, so the part before
            // '@' is taken as this process's PID.
            String pid = jvmName.split("@")[0];
            // Both scripts live in update_tmp and are rewritten on every promotion. They run from
            // there, so they are not part of the replaced root trees.
            Path ps1 = updateTmpDir.resolve("relaunch_root_after_exit.ps1");
            Path cmd = updateTmpDir.resolve("relaunch_root_after_exit.cmd");

            // Build a PowerShell script (waits for PID, then launches the promoted launcher detached)
            String psScript = buildPowerShellScript();
            Files.write(ps1, psScript.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // Build a CMD fallback (very simple)
            String cmdScript = buildCmdScript();
            Files.write(cmd, cmdScript.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // Prepare process args for PowerShell
            List<String> argList = new ArrayList<>();
            // Argument order must match the script parameters: ParentPid, then RootLauncher, then
            // all remaining values as AppArgs.
            argList.add(pid);
            argList.add(rootLauncher.toString());
            if (args != null && !args.isEmpty()) {
                argList.addAll(args);
            }

            List<String> psCmd = new ArrayList<>(Arrays.asList(
                    "powershell.exe",
                    "-NoLogo", "-NoProfile", "-ExecutionPolicy", "Bypass",
                    "-File", ps1.toString()
            ));
            psCmd.addAll(argList); // forwarded to script params

            // Try PowerShell first
            try {
                logger.info("[Promotion] Relaunch: using PowerShell script {} (PID={}, root={})", ps1, pid, rootLauncher);
                // start() does not wait for the child. The JVM exits right after this, which is
                // why the script itself waits for this PID before starting the launcher.
                new ProcessBuilder(psCmd)
                        .directory(updateTmpDir.toFile())
                        .inheritIO()
                        .start();
            } catch (IOException psEx) {
                // Fallback to CMD
                logger.warn("[Promotion] PowerShell failed ({}). Falling back to CMD script {}", psEx.getMessage(), cmd);
                // Only an IOException from starting powershell.exe reaches this fallback. A script
                // that starts and then fails does not trigger the CMD path.
                List<String> cmdCmd = new ArrayList<>(Arrays.asList(
                        "cmd.exe", "/c", cmd.toString(), pid, rootLauncher.toString()
                ));
                if (args != null && !args.isEmpty()) {
                    cmdCmd.addAll(args);
                }
                new ProcessBuilder(cmdCmd)
                        .directory(updateTmpDir.toFile())
                        .inheritIO()
                        .start();
            }

            // Exit immediately after launching the script
            System.exit(0);

        } catch (Exception e) {
            // Any failure while writing the scripts or starting a process is reported here. In
            // that case the JVM does not exit and the caller sees the exception.
            throw new TechnicalException(4,
                    "Failed to relaunch root launcher via external script", e);
        }
    }

    private static String buildPowerShellScript() {
        // The script waits up to 15 s for the parent to exit, then force-kills it and pauses 300
        // ms before launching. Errors are silenced so the launch step still runs. The launcher
        // starts from its own folder as the working directory.
        return String.join("\r\n",
                "param(",
                "  [Parameter(Mandatory=$true)][int]$ParentPid,",
                "  [Parameter(Mandatory=$true)][string]$RootLauncher,",
                "  [Parameter(ValueFromRemainingArguments=$true)][string[]]$AppArgs",
                ")",
                "$ErrorActionPreference = 'SilentlyContinue'",
                "",
                "Write-Host \"[Relaunch] Waiting for PID $ParentPid to exit...\"",
                "try {",
                "  $proc = Get-Process -Id $ParentPid -ErrorAction SilentlyContinue",
                "  if ($proc) {",
                "    Wait-Process -Id $ParentPid -Timeout 15 -ErrorAction SilentlyContinue",
                "  }",
                "  $still = Get-Process -Id $ParentPid -ErrorAction SilentlyContinue",
                "  if ($still) {",
                "    Write-Host \"[Relaunch] PID $ParentPid still alive. Forcing kill...\"",
                "    Stop-Process -Id $ParentPid -Force -ErrorAction SilentlyContinue",
                "    Start-Sleep -Milliseconds 300",
                "  }",
                "} catch {}",
                "",
                "$wd = Split-Path -Path $RootLauncher -Parent",
                "Write-Host \"[Relaunch] Launching root launcher: $RootLauncher\"",
                "if ($AppArgs -and $AppArgs.Length -gt 0) {",
                "  Start-Process -FilePath $RootLauncher -WorkingDirectory $wd -ArgumentList $AppArgs | Out-Null",
                "} else {",
                "  Start-Process -FilePath $RootLauncher -WorkingDirectory $wd | Out-Null",
                "}",
                "exit 0"
        );
    }

    private static String buildCmdScript() {
        // The fallback checks the PID once per second, up to 15 times, then force-kills it. The
        // launcher is started from its own folder via pushd. CRLF line endings are used in both
        // scripts, as Windows shells expect.
        return String.join("\r\n",
                "@echo off",
                "setlocal enabledelayedexpansion",
                "REM Usage: relaunch_root_after_exit.cmd <PID> <ROOT_LAUNCHER> [args...]",
                "",
                "set PID=%1",
                "set ROOT_LAUNCHER=%~2",
                "shift",
                "shift",
                "set ARGS=",
                ":argloop",
                "if \"%~1\"==\"\" goto argsdone",
                "set ARGS=!ARGS! %1",
                "shift",
                "goto argloop",
                ":argsdone",
                "",
                "echo [Relaunch] Waiting for PID %PID% to exit...",
                "set /a _counter=0",
                ":waitloop",
                "tasklist /FI \"PID eq %PID%\" | find \"%PID%\" >nul",
                "if %errorlevel%==0 (",
                "    timeout /T 1 >nul",
                "    set /a _counter+=1",
                "    if !_counter! lss 15 goto waitloop",
                "    echo [Relaunch] Forcing kill of PID %PID%...",
                "    taskkill /PID %PID% /F >nul 2>&1",
                "    timeout /T 1 >nul",
                ")",
                "",
                "for %%I in (\"%ROOT_LAUNCHER%\") do set ROOTDIR=%%~dpI",
                "pushd \"%ROOTDIR%\"",
                "echo [Relaunch] Launching root launcher: %ROOT_LAUNCHER%",
                "if \"%ARGS%\"==\"\" (",
                "    start \"\" \"%ROOT_LAUNCHER%\"",
                ") else (",
                "    start \"\" \"%ROOT_LAUNCHER%\" %ARGS%",
                ")",
                "popd",
                "exit /b 0"
        );
    }
}
