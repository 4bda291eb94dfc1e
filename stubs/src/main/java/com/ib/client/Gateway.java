package com.ib.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the brokerage's API gateway, for one account: args are username, password, port
 * and logon type. It serves API clients on 127.0.0.1:port over the line protocol written down in
 * {@link EClientSocket}, answering contract-detail requests from contracts.csv in the working
 * directory (conId, symbol, secType, expiry, exchange, currency). It runs until it is killed.
 */
public class Gateway {
    private static final AtomicInteger nextValidId = new AtomicInteger(1);
    private static List<String[]> contracts;

    public static void main(String[] args) throws IOException {
        // Any non-empty username and password log on here, whereas the real gateway checks them
        // with the brokerage.
        if (args[0].isEmpty() || args[1].isEmpty()) {
            System.out.println("logon failed for '" + args[0] + "': username and password are required");
            System.exit(1);
        }
        contracts = Files.readAllLines(Path.of("contracts.csv")).stream().skip(1).map(l -> l.split(",")).toList();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[2]), 50, InetAddress.getLoopbackAddress());
        System.out.println("gateway stand-in: " + args[0] + " logged on (" + args[3] + "), listening on port "
                + args[2] + ", configured to bypass API orders");
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    private static void serve(Socket client) {
        try (client; BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println(EClientSocket.NEXT_VALID_ID + "\t" + nextValidId.getAndIncrement());
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] request = line.split("\t", -1);
                if (!request[0].equals(EClientSocket.CONTRACT_DETAILS)) {
                    continue;
                }
                String reqId = request[1];
                List<String[]> found = contracts.stream()
                        .filter(c -> c[1].equals(request[2]) && c[2].equals(request[3])).toList();
                if (found.isEmpty()) {
                    out.println(String.join("\t", EClientSocket.ERROR, reqId, "200",
                            "No security definition has been found for the request"));
                    continue;
                }
                for (String[] c : found) {
                    out.println(EClientSocket.CONTRACT_DETAILS + "\t" + reqId + "\t" + String.join("\t", c));
                }
                out.println(EClientSocket.CONTRACT_DETAILS_END + "\t" + reqId);
            }
        } catch (IOException e) {
            System.out.println("client connection closed: " + e.getMessage());
        }
    }
}
