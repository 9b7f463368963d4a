package com.obroren.web;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import com.obroren.web.common.GlassPane;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the real Swing windows from a test thread: finds, fills and clicks, on the event thread. */
public final class Gui {
    private static final long WAIT_MS = 20000;

    private Gui() {
    }

    public static <T> T onEdt(Callable<T> c) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(c.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result.get();
    }

    /** Polls until the call gives a non-null value, failing after a while. */
    public static <T> T await(String what, Callable<T> c) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            T t = onEdt(c);
            if (t != null && !Boolean.FALSE.equals(t))
                return t;
            sleep(50);
        }
        fail("Timed out waiting for " + what);
        return null;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Showing components of a type, in tree order, in every showing window or below root. */
    public static <T extends Component> List<T> all(Class<T> type, Container root) {
        List<T> found = new ArrayList<>();
        if (root != null) {
            collect(type, root, found);
        } else {
            for (Window w : Window.getWindows())
                if (w.isShowing())
                    collect(type, w, found);
        }
        return found;
    }

    private static <T extends Component> void collect(Class<T> type, Component c, List<T> found) {
        if (!c.isShowing())
            return;
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                collect(type, child, found);
    }

    public static <T extends Component> T first(Class<T> type, Container root) {
        List<T> l = all(type, root);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Waits for a showing window of the type. */
    public static <T extends Window> T window(Class<T> type) {
        return await(type.getSimpleName(), () -> first(type, null));
    }

    /** Clicks the button with that text below root (anywhere when null), once it shows. */
    public static void click(Container root, String text) {
        AbstractButton b = await("button " + text, () -> {
            for (AbstractButton x : all(AbstractButton.class, root))
                if (x.getText() != null && x.getText().trim().equals(text))
                    return x;
            return null;
        });
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Fills the enabled text fields below root, in tree order. */
    public static void fill(Container root, String... values) {
        onEdt(() -> {
            int i = 0;
            for (JTextComponent t : all(JTextComponent.class, root))
                if (t.isEnabled() && t.isEditable() && i < values.length)
                    t.setText(values[i++]);
            return null;
        });
    }

    /** Waits for an option pane, returns its message and answers it with the button text. */
    public static String answerOptionPane(String button) {
        JOptionPane pane = await("option pane", () -> first(JOptionPane.class, null));
        String msg = String.valueOf(pane.getMessage());
        click(pane, button);
        await("option pane closed", () -> !pane.isShowing());
        return msg;
    }

    /** A glass pane that keeps the last message it was given; install it before the code looks one up. */
    public static class RecordingGlassPane extends GlassPane {
        public volatile String message;

        public RecordingGlassPane(Container container) {
            super(container);
        }

        public void setMessage(String msg) {
            message = msg;
            super.setMessage(msg);
        }
    }

    /** How many live threads of the named class (e.g. "SwitchChangeMonitor$ChangePoller") run. */
    public static int threads(String className) {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().endsWith(className))
                n++;
        return n;
    }

    public static void disposeAll() {
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
    }
}
