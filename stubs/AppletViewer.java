/*
 * AppletViewer: a plain stand-in for a browser's applet host (the old
 * appletviewer), which no JDK here ships. It does only what HyperceivePro
 * and ControlPanel call: it reads a page's <applet> tags and their <param>s,
 * shows the applets in one window, hands each an AppletStub and one shared
 * AppletContext, and calls init() and start().
 *
 *   java -cp target/hyperceivepro.jar AppletViewer example/index.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletContext {
    private static final Pattern APPLET = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>");
    private static final Pattern PARAM = Pattern.compile("(?is)<param\\b([^>]*)>");
    private static final Pattern ATTRIBUTE =
	Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private Vector applets = new Vector();
    private Vector stubs = new Vector();
    private Hashtable names = new Hashtable();
    private Hashtable streams = new Hashtable();

    public static void main(String[] args) throws Exception {
	File file = new File(args[0]);
	URL page = file.exists() ? file.getAbsoluteFile().toURI().toURL() : new URL(args[0]);
	new AppletViewer().open(page);
    }

    private void open(URL page) throws Exception {
	InputStream in = page.openStream();
	String html = new String(in.readAllBytes(), "ISO-8859-1");
	in.close();
	Frame frame = new Frame("AppletViewer: " + page);
	frame.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
	Matcher tag = APPLET.matcher(html);
	while (tag.find()) {
	    Hashtable attrs = attributes(tag.group(1));
	    Hashtable params = new Hashtable();
	    Matcher param = PARAM.matcher(tag.group(2));
	    while (param.find()) {
		Hashtable p = attributes(param.group(1));
		if (p.get("name") != null && p.get("value") != null)
		    params.put(((String)p.get("name")).toLowerCase(), p.get("value"));
	    }
	    String code = ((String)attrs.get("code")).replaceFirst("\\.class$", "");
	    Applet applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
	    String codebase = (String)attrs.get("codebase");
	    URL codeBase = new URL(page, codebase == null ? "." : codebase.endsWith("/") ? codebase : codebase + "/");
	    Stub stub = new Stub(applet, page, codeBase, params);
	    applet.setStub(stub);
	    stubs.addElement(stub);
	    applet.setPreferredSize(new Dimension(Integer.parseInt((String)attrs.get("width")),
						  Integer.parseInt((String)attrs.get("height"))));
	    applets.addElement(applet);
	    if (attrs.get("name") != null)
		names.put(attrs.get("name"), applet);
	    frame.add(applet);
	}
	frame.addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    for (int i = 0; i < applets.size(); i++) {
			Applet applet = (Applet)applets.elementAt(i);
			applet.stop();
			applet.destroy();
		    }
		    System.exit(0);
		}
	    });
	frame.pack();		// the applets are displayable before init()
	frame.setVisible(true);
	for (int i = 0; i < stubs.size(); i++)	// init() and start(), each on a thread of its own
	    new Thread((Stub)stubs.elementAt(i)).start();
    }

    private static Hashtable attributes(String text) {
	Hashtable attrs = new Hashtable();
	Matcher m = ATTRIBUTE.matcher(text);
	while (m.find()) {
	    String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
	    attrs.put(m.group(1).toLowerCase(), value);
	}
	return attrs;
    }

    public AudioClip getAudioClip(URL url) {
	return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
	return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
	return (Applet)names.get(name);
    }

    public Enumeration getApplets() {
	return applets.elements();
    }

    public void showDocument(URL url) {
	System.out.println("showDocument: " + url);
    }

    public void showDocument(URL url, String target) {
	System.out.println("showDocument: " + url + " target " + target);
    }

    /**
     * Status text goes to standard output here, one line per call, whereas the JDK's appletviewer
     * shows it in a status line at the foot of its own window.
     */
    public void showStatus(String status) {
	System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream) {
	streams.put(key, stream);
    }

    public InputStream getStream(String key) {
	return (InputStream)streams.get(key);
    }

    public Iterator getStreamKeys() {
	return streams.keySet().iterator();
    }

    /** One applet's stub; its thread runs the applet's init() and start(). */
    private class Stub implements AppletStub, Runnable {
	private Applet applet;
	private URL documentBase, codeBase;
	private Hashtable params;
	private boolean active = false;

	Stub(Applet applet, URL documentBase, URL codeBase, Hashtable params) {
	    this.applet = applet;
	    this.documentBase = documentBase;
	    this.codeBase = codeBase;
	    this.params = params;
	}

	public void run() {
	    applet.init();
	    active = true;
	    applet.start();
	}

	public boolean isActive() { return active; }
	public URL getDocumentBase() { return documentBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return (String)params.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return AppletViewer.this; }
	public void appletResize(int width, int height) { applet.setSize(width, height); }
    }
}
