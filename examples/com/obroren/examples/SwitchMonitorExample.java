/*
 * EXAMPLE: how the suite's other applets use the switch monitors and the license handler from
 * their own windows. Run it against the switch stand-in (stubs/), which must be started first:
 *
 *   java -cp target/classes:target/test-classes com.obroren.examples.SwitchMonitorExample
 *        http://127.0.0.1:8080/ [TOKEN]
 *
 * TOKEN, a session token the switch stand-in printed (its -session option), authenticates the
 * manager, as a page loaded after the login does; the Reset Allegiance of a FICON busy reply needs
 * it. The stand-in has no web license, so the license message covers the window once polled: what
 * the window shows is printed too, and the request button sits in a small window of its own.
 */
package com.obroren.examples;

import com.obroren.web.common.SwitchHAMonitor;
import com.obroren.web.common.SwitchTimeInfoHandler;
import com.obroren.web.common.hc.HardwareCapWrapper;
import com.obroren.web.common.license.LicenseHandler;
import com.obroren.web.net.Request;
import com.obroren.web.net.Response;
import com.obroren.web.secsan.SecureSANManager;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class SwitchMonitorExample {

    public static void main(String[] args) throws Exception {
        open(new URL(args[0]), args.length > 1 ? args[1] : null);
    }

    /** Opens the example's window on the switch and starts what it shows. */
    public static JFrame open(final URL url, String token) throws Exception {
        SecureSANManager.bindPeerName(url.toString());
        if (token != null)
            SecureSANManager.getInstance().initAuthen(token);

        JFrame frame = new JFrame("Switch monitor example - " + url);
        final JLabel time = new JLabel("Switch time:");
        JTextArea hardware = new JTextArea();
        hardware.setEditable(false);
        hardware.setFocusable(false);
        frame.getContentPane().add(time, BorderLayout.NORTH);
        frame.getContentPane().add(new JScrollPane(hardware), BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(600, 400);
        frame.setVisible(true);
        JButton send = new JButton("Send request");
        JDialog requests = new JDialog(frame, "Requests");
        requests.getContentPane().add(send);
        requests.pack();
        requests.setLocation(0, 420);
        requests.setVisible(true);

        SwitchHAMonitor.init(frame, url, "Switch Monitor Example");
        time.setText("Switch time: " + SwitchTimeInfoHandler.getInstance().getSwitchTime());
        SwitchTimeInfoHandler.getInstance().addSwitchTimeInfoListener((switchTime, inSeconds, zone) -> {
            System.out.println("Switch time: " + switchTime);
            SwingUtilities.invokeLater(() -> time.setText("Switch time: " + switchTime));
        });
        hardware.setText(describeHardware());
        System.out.print(hardware.getText());

        LicenseHandler.getInstance().addWebLicenseListener(frame);
        LicenseHandler.getInstance().attach();

        send.addActionListener(e -> new Thread(() -> {
            Response r = new Request("NewSwitch.html", null, "").sendWithRetry(url);
            if (r.getStatus() < 0)
                System.out.println("checkSwitchStatus: " + SwitchHAMonitor.checkSwitchStatus(r));
            else
                System.out.println("The switch answered " + r.getStatus());
        }).start());
        return frame;
    }

    /** Slots, ports per slot and user ports of the switch, as the hardware capability computes them. */
    static String describeHardware() {
        try {
            HardwareCapWrapper hw = SwitchHAMonitor.getHardwareCapWrapper();
            StringBuilder sb = new StringBuilder(hw.toString()).append('\n');
            sb.append("Slots: ").append(Arrays.toString(hw.getConfiguredSlots())).append('\n');
            for (int slot : hw.getConfiguredSlots()) {
                int[] userPorts = hw.getUserPortsForSlot(slot);
                sb.append("Slot ").append(slot).append(": ").append(hw.getPortsForSlot(slot).length)
                        .append(" ports, user ports ").append(userPorts[0]).append('-')
                        .append(userPorts[userPorts.length - 1]).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            return "No hardware capability: " + e.getMessage();
        }
    }
}
