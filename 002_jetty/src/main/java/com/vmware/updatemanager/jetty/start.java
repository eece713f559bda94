/*
 * Launches Jetty through its start Main and prints the resolved JVM arguments, properties and main
 * class. It then starts the server and blocks on standard input until end-of-stream, then exits
 * with status 0.
 */
package com.vmware.updatemanager.jetty;

import org.eclipse.jetty.start.Main;
import org.eclipse.jetty.start.StartArgs;

public class start {
    public static void main(String[] args) {
        try {
            Main main = new Main();
            // The same StartArgs feeds the dumps, listConfig and start.
            StartArgs jettyArgs = main.processCommandLine(args);
            jettyArgs.dumpJvmArgs();
            jettyArgs.dumpProperties();
            jettyArgs.dumpSystemProperties();

            System.out.println(jettyArgs.getMainClassname());
            main.listConfig(jettyArgs);
            /* Start Jetty */
            main.start(jettyArgs);
            System.out.println("Running");
            // Keep the process alive even after the jetty server has been started.
            while (System.in.read() != -1);
            System.out.println("Update manager stopping");
            System.exit(0);
        } catch (Exception e) {
            // Wraps checked failures from parsing, startup or reading stdin as unchecked.
            throw new RuntimeException("Jetty server got an exception", e);
        }
        System.exit(1);
    }
}
