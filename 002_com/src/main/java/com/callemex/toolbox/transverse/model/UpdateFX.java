package com.callemex.toolbox.transverse.model;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start and restart of the application: keeps where the program is installed and the arguments it
 * was started with, for the auto-update and the promotion of a new version.
 */
public class UpdateFX {

    private static final Logger logger = LoggerFactory.getLogger(UpdateFX.class);

    private static final String UPDATE_TMP = "update_tmp";

    /**
     * Installation folder of the program: the folder holding {@code app/} (where the jar lies) and
     * the launcher on Windows, the {@code .app} bundle on macOS ({@code Contents/Java/} holds the
     * jar). When the program runs from the staging folder {@code update_tmp}, the folder above it.
     * Before {@link #bootstrap} it is worked out from the code of this class.
     */
    public static Path appInstallDir = installDirOf(codePathOf(UpdateFX.class));

    /**
     * Arguments the program was started with; empty before {@link #bootstrap}.
     */
    public static String[] initArgs = new String[0];

    private UpdateFX() {
        // tools class
    }

    /**
     * Keeps the installation folder and the arguments, then runs the static
     * {@code realMain(String[])} of the application class.
     *
     * @param applicationClass the class holding {@code realMain(String[])}
     * @param codePath the jar (or classes folder) the application class was loaded from
     * @param args the arguments of the program
     */
    public static void bootstrap(Class<?> applicationClass, Path codePath, String[] args) {
        appInstallDir = installDirOf(codePath);
        // A null argument array becomes an empty one, so the restart command never adds null.
        initArgs = args != null ? args : new String[0];
        logger.info("Starting {} installed in {}", applicationClass.getName(), appInstallDir);
        try {
            // The cast to Object passes the array as the single argument instead of spreading it
            // as varargs.
            applicationClass.getMethod("realMain", String[].class).invoke(null, (Object) initArgs);
        } catch (InvocationTargetException e) {
            // The unchecked exception thrown by realMain reaches the caller as is; a checked one
            // is wrapped in an IllegalStateException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No static realMain(String[]) in " + applicationClass.getName(), e);
        }
    }

    /**
     * Starts the running program again and ends this one. A program started by its own launcher
     * (the {@code .exe} of the installation on Windows, which reads the cfg file pointing at the
     * new jar) is started through that launcher; a program started by {@code java} is started by
     * the same java with the same options, class path and main class (or jar). The new process
     * starts when this one shuts down, so it does not meet the lock of the running instance; both
     * get the arguments of {@link #bootstrap}.
     */
    public static void restartApp() {
        final List<String> command = restartCommand();
        logger.info("Restarting the application : {}", command);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder(command).inheritIO().start();
            } catch (IOException e) {
                logger.error("Unable to restart the application", e);
            }
        }, "RestartApplication"));
        System.exit(0);
    }

    private static List<String> restartCommand() {
        Path javaBinary = Paths.get(System.getProperty("java.home"), "bin", "java");
        // Uses the command of this process when the OS reports it, else the java of java.home.
        Path executable = ProcessHandle.current().info().command().map(Paths::get).orElse(javaBinary);
        List<String> command = new ArrayList<>();
        command.add(executable.toString());
        // For example, "javaw.exe" gives "javaw", while a launcher such as "Tool.exe" gives "tool"
        // and gets no JVM options.
        String executableName = executable.getFileName().toString().toLowerCase(Locale.ROOT).replace(".exe", "");
        if ("java".equals(executableName) || "javaw".equals(executableName)) {
            // These are the JVM options, such as -Xmx or -D settings.
            command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            // sun.java.command holds the main class (or the jar) followed by the arguments.
            String javaCommand = System.getProperty("sun.java.command", "");
            String classPath = System.getProperty("java.class.path", "");
            // With -jar, the class path is the jar path and sun.java.command starts with it.
            // Taking the whole class path keeps a jar path with spaces intact, where split(" ")
            // would cut "C:/Program Files/tool.jar" at the space.
            String mainClassOrJar = classPath.endsWith(".jar") && javaCommand.startsWith(classPath)
                    ? classPath : javaCommand.split(" ")[0];
            if (mainClassOrJar.endsWith(".jar")) {
                command.add("-jar");
            } else {
                command.add("-cp");
                command.add(System.getProperty("java.class.path"));
            }
            command.add(mainClassOrJar);
        }
        command.addAll(Arrays.asList(initArgs));
        return command;
    }

    private static Path codePathOf(Class<?> codeClass) {
        try {
            return Paths.get(codeClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            // No code source known: the working folder stands for it.
            return Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        }
    }

    private static Path installDirOf(Path codePath) {
        Path absoluteCodePath = codePath.toAbsolutePath();
        // The folder holding the jar (app/ on Windows, Contents/Java/ on macOS)
        Path dir = Files.isDirectory(absoluteCodePath) ? absoluteCodePath : parentOf(absoluteCodePath);
        dir = parentOf(dir);
        if (SystemUtils.IS_OS_MAC) {
            dir = parentOf(dir);
        }
        // For example, ".../Tool/update_tmp/app/tool.jar" gives Tool rather than update_tmp.
        if (dir.getFileName() != null && UPDATE_TMP.equalsIgnoreCase(dir.getFileName().toString())) {
            dir = parentOf(dir);
        }
        return dir;
    }

    private static Path parentOf(Path path) {
        // At the root the path stays the root instead of becoming null.
        return path.getParent() != null ? path.getParent() : path;
    }

}
