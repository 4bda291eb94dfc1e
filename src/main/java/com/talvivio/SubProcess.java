/*
 * Stand-alone exercisers for process output and Erlang messaging. main runs until interrupted,
 * writing one line to standard output and one to standard error every twenty seconds, so a parent
 * process gets timed output on both streams. Plate maps text of any case onto a fixed set of
 * shapes. testOtpNodes opens two Jinterface nodes with one mailbox each, then starts one thread
 * per mailbox that blocks for a single incoming message and prints it.
 */
package com.talvivio;

import com.ericsson.otp.erlang.OtpErlangDecodeException;
import com.ericsson.otp.erlang.OtpErlangExit;
import com.ericsson.otp.erlang.OtpErlangObject;
import com.ericsson.otp.erlang.OtpMbox;
import com.ericsson.otp.erlang.OtpNode;

import org.jetbrains.annotations.NotNull;

public class SubProcess {
    public static void main(String[] args) throws Exception {
        try {
            while (true) {
                // One cycle takes 20 seconds: wait 10 s, write the stdout line, wait 5 s, write
                // the stderr line, wait 5 s; only an exception such as an interrupt ends the loop.
                Thread.sleep(10000);
                System.out.println("HIH");
                Thread.sleep(5000);
                System.err.println("result");
                Thread.sleep(5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    enum Plate{
        ROUND,SQUARE,RECT;

        public void  getPlateInfo(){
            System.out.println("plate info");
        }

        public static Plate parsePlate(@NotNull String value){
            // Upper-cases first, so "round" and "Round" both give ROUND; text that names no
            // constant makes valueOf throw IllegalArgumentException.
            return Plate.valueOf(value.toUpperCase());
        }
    }

    public static void testOtpNodes() throws Exception{
        OtpNode node = new OtpNode("worker2@erlnode.example");
        node.close();
        System.out.println(node.node());
        OtpNode node2 = new OtpNode("worker2@erlnode.example");
        OtpMbox mbox = node.createMbox("hihi");
        OtpMbox mbox2 = node2.createMbox("hihi2");
        System.out.println(mbox.getName()  +"," + mbox.self());
        System.out.println(mbox2.self());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OtpErlangObject object = mbox2.receive();
                    System.out.println("node:" + object);
                } catch (OtpErlangExit otpErlangExit) {
                    otpErlangExit.printStackTrace();
                } catch (OtpErlangDecodeException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OtpErlangObject object = mbox.receive();
                    System.out.println("node2:" + object);
                } catch (OtpErlangExit otpErlangExit) {
                    otpErlangExit.printStackTrace();
                } catch (OtpErlangDecodeException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
