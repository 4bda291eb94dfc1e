/*
 * Runs bin/command.sh with four arguments as a child process and drives it from the console. It
 * first copies the child's merged output to standard output until end of stream, then prints the
 * child's pid. Two background threads each wait 10 seconds: one destroys the child and reports its
 * exit code, the other ends the child's own children through a shell. Meanwhile the main loop
 * polls every 10 ms until the child has exited, echoing waiting output from the child and
 * forwarding waiting console input to it.
 */
package com.talvivio;

import com.talvivio.util.SystemUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Test {
    public static void main(String[] args) throws IOException, InterruptedException {
        System.out.println("Creating process");
        ProcessBuilder p = new ProcessBuilder("bin/command.sh", "sample_user",
                "PASSWORD_PLACEHOLDER", "4023", "live");
        // Merging stderr into stdout lets one reader see every line the script prints.
        p.redirectErrorStream(true);
        Process pro = p.start();
        InputStream out = pro.getInputStream();
        OutputStream in = pro.getOutputStream();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(pro.getInputStream()))) {
            // readLine blocks until a line arrives and returns null only at end of stream, when
            // the child closes its output.
            for (String result = reader.readLine(); result != null; result = reader.readLine()) {
                System.out.println(result);
            }
        }
        System.out.println("+++++>" + SystemUtil.getPidOfProcess(pro));
        byte[] buffer = new byte[4000];
        int i = 0;
        List<String> l = new ArrayList<>();
        l.forEach(z -> {
            System.out.println(z);
        });
        new Thread(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pro.destroy();
            try {
                // If this wait is interrupted, the child is destroyed again, and the second
                // waitFor below still collects the exit code.
                pro.waitFor();
            } catch (InterruptedException ie) {
                System.err.println("Interrupted while waiting for process; time likely ran out. Destroying process...");
                pro.destroy();
                System.err.println("Process destroyed");
            }
            System.err.println("Getting return value from process...");
            int rval = 0;
            try {
                rval = pro.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.err.println("Process return value: " + rval + ", exit_value: " + pro.exitValue() + ", isAlive:" + pro.isAlive());
        }).start();
        Runnable test =
                () -> {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        String command = "kill $(pgrep -P " + SystemUtil.getPidOfProcess(pro) + ")";
                        System.out.println("executing command:" + command);
                        // Running the command through sh -c lets the shell expand $(pgrep -P pid),
                        // so kill receives the pids of the child's direct children.
                        Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                };
        new Thread(test).start();
        while (Test.isAlive(pro)) {
            i++;
            // available() reports the bytes readable without blocking, and each read is capped at
            // the 4000-byte buffer, so neither direction stalls the loop.
            int no = out.available();
            if (no > 0) {
                int n = out.read(buffer, 0, Math.min(no, buffer.length));
                System.out.println(">>>" + new String(buffer, 0, n));
            }
            int ni = System.in.available();
            if (ni > 0) {
                int n = System.in.read(buffer, 0, Math.min(ni, buffer.length));
                in.write(buffer, 0, n);
                in.flush();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("destroying process:" + i + ", isAlive:" + Test.isAlive(pro));
    }

    public static boolean isAlive(Process p) {
        // exitValue() throws IllegalThreadStateException while the process is still running, so
        // catching it means alive.
        try {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }
}
