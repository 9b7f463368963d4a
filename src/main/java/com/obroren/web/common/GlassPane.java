package com.obroren.web.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
  * A custom GlassPane implemented using JPanel, containing a background and a JPanel to display given message.
  */
public class GlassPane extends JPanel {
	
	public final static int ORIG_VIEW_OPTION = 0;
	public final static int COVER_VIEW_OPTION = 1;
	public final static int NEW_VIEW_OPTION = 2;

	/**
	 * Read once when the class loads; a non-empty value makes setMessage rewrite Web Tools session
	 * messages.
	 */
	private static String userName = System.getProperty("fmuser.name");

	/** The message to be displayed */
	private String msg = null;

	/** font of the message to be displayed */
	private Font msgFont = new Font("Dialog", Font.BOLD, 12);

	/** color of the message to be displayed */
	private Color msgColor = Color.blue;

	/** Background color for COVER_VIEW_OPTION ( Default to 'lightGray' ) */
	private Color bgColor = Color.lightGray;

	/** Panel which displays some components on the Glass Pane.
	 */
	private JPanel displayPanel;

	/** Option to be selected when painting Glass Pane. This option can be used to choose which 'paintComponent' to be invoked */
	private int option = GlassPane.ORIG_VIEW_OPTION;

    public final static String MSG_CLOSE_WEBTOOLS = "Please close current Web Tools and associated windows. When you relaunch " +
                                                    "Web Tools, it will prompt you for login.";

	private final static String ZET_INVALID_SESSION = "\n\nPlease close Zone Editor window and relaunch it from Fabric Manager " +
  		"Client by following the below steps: \n\n Choose menu Tasks> Zone Management> Zone Administration" +
  		"\nSelect the row corresponding to desired Zone Database. \nClick on View / Edit button to launch Zone Editor.";


   /**
    * Constructor which adds itself to RootPane
    *
    * @param container The Container which should lie below GlassPane.
    */
    public GlassPane(Container container) {
        // SwingUtilities.getRootPane returns null when the container has no root pane yet, and the
        // next line then throws.
        init();
        JRootPane rootPane = SwingUtilities.getRootPane(container);
        rootPane.setGlassPane(this);
    }
    
    private void init() {
        this.setLayout(new BorderLayout());
        super.setOpaque(false);
        super.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Infuse the GlassPane with 'NO-OP' listeners
        super.addKeyListener(new KeyAdapter() {});
        // Empty listeners let the pane take mouse events, so components below get none while it is
        // shown.
        super.addMouseListener(new MouseAdapter() {});
        super.addMouseMotionListener(new MouseMotionAdapter() {});
    }

	/**
	  * Sets whether this component should be visible or not. The default 'setVisible' is overloaded to take 'option' parameter.
	  * Depending on the arguments, it repaints the GlassPane.
	  * @param opt the option used to paint the GlassPane
	  * @param b whether the GlassPane is visible
	  */
	public void setVisible(int opt, boolean b) {
		// Set before the repaint so the new option is the one painted.
		option = opt;
		super.setVisible(b);
		revalidate();
		repaint();
	}

	/**
	  * Returns the operation option that is chosen to paint the GlassPane.
	  */
	public int getOption() {
		return option;
	}

	/**
	  * Sets the given cursor on the GlassPane.
	  */
	public void setCursor(Cursor c) {
		super.setCursor(c);
	}
	
	public void setMessage(String msg) {
        // The search runs with each newline turned into a space, which keeps the length, so the
        // index is also valid in msg. A null msg throws here when a user name is set.
        if((userName != null) && (userName.length() != 0)) {
            int index = msg.replaceAll("\n", " ").
                                indexOf(MSG_CLOSE_WEBTOOLS);

            // A match at index 0 leaves the message unchanged. Otherwise the match and all text
            // after it are replaced, and so is the one character before it: "Timeout. " followed
            // by the Web Tools text gives index 9 and keeps "Timeout.".
            if (index > 0) {
                String rootCause = msg.substring(0, index-1);

                this.msg = rootCause + ZET_INVALID_SESSION;
            } else {
                this.msg = msg;
            }
        } else {
            this.msg = msg;
        }
    }
	
	/**
	  * Sets the font to be used for the text to be displayed on the GlassPane. 
	  * If 'NEW_VIEW_OPTION' is selected for painting, this font object is ignored.
	  */
	public void setMessageFont(Font font) {
		msgFont = font;
	}

	/**
	  * Queries for the font; that is used to display the message.
	  */
	public Font getMessageFont() {
		return msgFont;
	}

	/**
	  * Sets the color to be used for the text to be displayed on the GlassPane.
	  * If 'NEW_VIEW_OPTION' is selected for painting, this color object is ignored.
	  */
	public void setMessageColor(Color color) {
		msgColor = color;
	}

	/**
	  * Sets the color to be used for the background of the GlassPane.
	  * If 'NEW_VIEW_OPTION' is selected for painting, this color object is ignored.
	  */
	public void setBackground(Color color) {
		bgColor = color;
	}

	/**
	  * This method takes a JPanel as an argument, that is added on the GlassPane in place of any earlier components.
	  * @param p A JPanel 
	  */
	public void setDisplayPanel(JPanel p) {
		// Clears every child, not only the earlier display panel.
		this.removeAll(); // removes displayPanel also
		displayPanel = p;
		add(p, BorderLayout.CENTER);
	}

	public final void paintComponent(Graphics g) {
		switch(option) {
			case ORIG_VIEW_OPTION:
				super.paintComponent(g); // keeps the bg as it is
				break;
			case COVER_VIEW_OPTION:
				// Fills the whole pane, then draws msg line by line. A null msg throws at the
				// tokenizer in this option.
				Dimension size = super.getSize();
				g.setColor(bgColor);
				g.fillRect(0, 0, size.width, size.height);
				g.setFont(msgFont);
				g.setColor(msgColor);

				// The first baseline is at y=20, and each next line is font size + 5 lower: size
				// 12 gives 20, 37, 54. The tokenizer skips empty tokens, so blank lines collapse.
				int x = 5;
				int y = 20;

				StringTokenizer st = new StringTokenizer(msg, "\n");
				while (st.hasMoreTokens()) {
					String str = st.nextToken();
					g.drawString(str, x, y);
					y += (msgFont.getSize()+5);
				}
				break;
			case NEW_VIEW_OPTION: // displays an extra panel if given.
			default:
				super.paintComponent(g); // keeps the bg as it is
		}
	}
} /* end class GlassPane */
