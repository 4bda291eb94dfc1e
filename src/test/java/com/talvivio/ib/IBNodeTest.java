/*
 * Each test starts its own node process with startNode, which sets node and nodeName and so must
 * come first. The test then talks to the node through the static peer mailbox shared by all tests
 * and compares replies as strings printed by show. After every test, stopNode kills the node and
 * all its descendants, gateways included. Asynchronous effects are awaited with fixed sleeps.
 */
package com.talvivio.ib;

import com.ericsson.otp.erlang.AbstractConnection;
import com.ericsson.otp.erlang.AbstractNode;
import com.ericsson.otp.erlang.OtpErlangAtom;
import com.ericsson.otp.erlang.OtpErlangBinary;
import com.ericsson.otp.erlang.OtpErlangInt;
import com.ericsson.otp.erlang.OtpErlangList;
import com.ericsson.otp.erlang.OtpErlangObject;
import com.ericsson.otp.erlang.OtpErlangPid;
import com.ericsson.otp.erlang.OtpErlangTuple;
import com.ericsson.otp.erlang.OtpMbox;
import com.ericsson.otp.erlang.OtpNode;
import com.talvivio.util.DataTypeTransformer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives IBNode, started by its main in a child JVM from the project's root, from a JInterface
 * peer node that plays the Erlang side. Account logons run bin/command.sh and the gateway stand-in.
 */
class IBNodeTest {
    private static OtpNode peer;
    private static OtpMbox mbox;
    private Process node;
    private String nodeName;

    @BeforeAll
    static void startPeer() throws Exception {
        peer = new OtpNode("ibnode_test_peer");
        mbox = peer.createMbox();
    }

    @AfterAll
    static void closePeer() {
        peer.close();
    }

    @AfterEach
    void stopNode() {
        // Descendants go first, since once the node has died its children may no longer be
        // reachable through node.descendants().
        node.descendants().forEach(ProcessHandle::destroyForcibly);
        node.destroyForcibly();
    }

    private void startNode(String name, String... environment) throws Exception {
        nodeName = name + peer.node().substring(peer.node().indexOf('@'));
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), IBNode.class.getName(), "ibnode", name);
        // environment is read as name/value pairs, so its length must be even; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < environment.length; i += 2) {
            builder.environment().put(environment[i], environment[i + 1]);
        }
        node = builder.redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8));
        // Skips earlier output until IB NODE ON!; a null line means the process ended, and the
        // assertion fails instead of looping forever.
        for (String line = out.readLine(); !"IB NODE ON!".equals(line); line = out.readLine()) {
            assertTrue(line != null, "node ended before it was on");
        }
        // Output is drained after start so the child cannot block on a full pipe; the daemon flag
        // keeps this thread from holding the test JVM open.
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    private void send(String mailbox, Object... elements) {
        // A String becomes an atom and an Integer an int; anything else must already be a term or
        // the cast throws. A single element is sent bare, not as a one-tuple.
        OtpErlangObject[] terms = Arrays.stream(elements).map(e -> e instanceof String s ? new OtpErlangAtom(s)
                : e instanceof Integer i ? new OtpErlangInt(i) : (OtpErlangObject) e).toArray(OtpErlangObject[]::new);
        mbox.send(mailbox, nodeName, terms.length == 1 ? terms[0] : new OtpErlangTuple(terms));
    }

    /**
     * Sends an exit signal to the node's id-th mailbox, as a linked process's exit does. The pid
     * takes the creation that the peer's connection learned from the node.
     */
    private void exitMailbox(int id) throws Exception {
        Field connections = OtpNode.class.getDeclaredField("connections");
        Field remote = AbstractConnection.class.getDeclaredField("peer");
        Method creation = AbstractNode.class.getDeclaredMethod("creation");
        connections.setAccessible(true);
        remote.setAccessible(true);
        creation.setAccessible(true);
        // The map is keyed by node name, so a connection must already exist, as an earlier send
        // opens it; otherwise get gives null and remote.get throws NullPointerException.
        Object remoteNode = remote.get(((Map<?, ?>) connections.get(peer)).get(nodeName));
        // The pid carries the node's creation, read by reflection, so it names a mailbox of the
        // running node; crash is the exit reason.
        mbox.exit(new OtpErlangPid(nodeName, id, 0, (Integer) creation.invoke(remoteNode)), new OtpErlangAtom("crash"));
        // The exit signal is asynchronous, so the sleep gives the node time to handle it before
        // the next message.
        Thread.sleep(500);
    }

    private static OtpErlangList binaries(String... values) {
        return new OtpErlangList(Arrays.stream(values).map(DataTypeTransformer::getErlangBinary).toArray(OtpErlangObject[]::new));
    }

    /**
     * The next message in Erlang's notation, binaries shown with their text.
     */
    private static String receive() throws Exception {
        // receive returns null when nothing arrives within 20000 ms, which the assertion reports
        // as a failure.
        OtpErlangObject message = mbox.receive(20000);
        assertTrue(message != null, "no reply within 20 s");
        return show(message);
    }

    private static String show(OtpErlangObject term) {
        // Binaries print as UTF-8 text, and tuples and lists recurse, so a nested reply compares
        // as one string; atoms, ints and other terms use their own toString.
        if (term instanceof OtpErlangBinary binary) {
            return "<<\"" + new String(binary.binaryValue(), StandardCharsets.UTF_8) + "\">>";
        } else if (term instanceof OtpErlangTuple tuple) {
            return "{" + Arrays.stream(tuple.elements()).map(IBNodeTest::show).collect(Collectors.joining(",")) + "}";
        } else if (term instanceof OtpErlangList list) {
            return "[" + Arrays.stream(list.elements()).map(IBNodeTest::show).collect(Collectors.joining(",")) + "]";
        }
        return term.toString();
    }

    private Stream<ProcessHandle> gateways() {
        // Counts only descendants whose command ends with java, so shell processes are left out,
        // and a command that can't be read counts as empty.
        return node.descendants().filter(p -> p.info().command().orElse("").endsWith("java"));
    }

    private void logon(String username, String password, String processName) {
        // The payload is four binaries: username, password, the literal paper and the process
        // name, under which the account is later addressed, as acct1 is.
        send("ibnode", "ib_account_logon", mbox.self(), binaries(username, password, "paper", processName));
    }

    private void logonU1() throws Exception {
        logon("u1", "pw", "acct1");
        assertEquals("{ib_account_logon,success}", receive());
        assertEquals("{ib_next_valid_id,1}", receive());
    }

    @Test
    void rebootAndShutdown() throws Exception {
        startNode("ibnode_reboot");
        send("ibnode", "not_a_tuple");
        send("ibnode", "unknown_type", mbox.self());
        exitMailbox(1);
        send("ibnode", "ib_node_reboot", mbox.self());
        assertEquals("{ib_node_reboot,success}", receive());
        send("ibnode", "ib_node_reboot", mbox.self());
        assertEquals("{ib_node_reboot,success}", receive());
        send("ibnode", "ib_node_shutdown", mbox.self());
        assertTrue(node.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, node.exitValue());
    }

    @Test
    void logonContractDetailsLogout() throws Exception {
        startNode("ibnode_account");
        logonU1();
        assertEquals(1, gateways().count());
        exitMailbox(2);
        send("acct1", "ib_contract_detail", 7, binaries("ES"));
        assertEquals("{ib_contract_detail,7,[100101,<<\"ES\">>,<<\"20270319\">>,<<\"CME\">>,<<\"USD\">>]}", receive());
        assertEquals("{ib_contract_detail,7,[100102,<<\"ES\">>,<<\"20270618\">>,<<\"CME\">>,<<\"USD\">>]}", receive());
        assertEquals("{request_end,7}", receive());
        send("acct1", "ib_contract_detail", 8, binaries("XX"));
        // XX matches no contract, so the gateway sends code 200, which the handler lets through as
        // ib_node_error with reqId 8.
        assertEquals("{ib_node_error,8,200,<<\"No security definition has been found for the request\">>}", receive());
        send("ibnode", "ib_account_logout", mbox.self(), binaries("u1"));
        assertEquals("{ib_account_logout,success}", receive());
        Thread.sleep(1000);
        assertEquals(0, gateways().count());
    }

    @Test
    void accountErrorReplies() throws Exception {
        startNode("ibnode_errors");
        logonU1();
        logon("u1", "pw", "acct1");
        assertEquals("{ib_account_logon,<<\"already logon:u1\">>}", receive());
        send("ibnode", "ib_account_logout", mbox.self(), binaries("u9"));
        assertEquals("{ib_account_logout,failure,<<\"already logout:u9\">>}", receive());
        // a gateway killed from outside: the reconnect fails and comes back as a notice
        gateways().forEach(ProcessHandle::destroyForcibly);
        Thread.sleep(1000);
        send("acct1", "ib_contract_detail", 8, binaries("ES"));
        // Code 504 arrives as ib_account_notice, not ib_node_error; only the start of its message
        // is checked.
        assertTrue(receive().startsWith("{ib_account_notice,504,<<\"connection can't be established"));
        send("ibnode", "ib_account_logout", mbox.self(), binaries("u1"));
        assertEquals("{ib_account_logout,success}", receive());
        // Logout works for an account whose gateway died, and logging on again is answered like
        // the first logon, next valid id 1 included.
        logonU1();
    }

    @Test
    void logonFailureEndsGateway() throws Exception {
        // a gateway that never logs on: it waits on its input
        startNode("ibnode_refused", "IB_GATEWAY", "bash -c read");
        logon("u2", "pw", "acct2");
        String refused = receive();
        assertTrue(refused.matches("\\{ib_account_logon,<<\".*logon failed.*\">>}"), refused);
        Thread.sleep(1000);
        assertEquals(0, node.descendants().count());
    }
}
