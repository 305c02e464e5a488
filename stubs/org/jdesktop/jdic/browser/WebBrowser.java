/*
 * Stand-in for JDIC's WebBrowser, which embeds a native browser and is not served by any package
 * registry. This one renders pages with Swing's JEditorPane and keeps its own back/forward history.
 */
package org.jdesktop.jdic.browser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

public class WebBrowser extends JScrollPane {
  private static final long serialVersionUID = 1L;

  private JEditorPane page = new JEditorPane();
  private Vector<URL> history = new Vector<URL>();
  private int current = -1;
  private Vector<WebBrowserListener> listeners = new Vector<WebBrowserListener>();

  public WebBrowser(final URL url) {
    page.setEditable(false);
    setViewportView(page);
    // A finished load, synchronous or not, ends with this property change.
    page.addPropertyChangeListener("page", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        for (WebBrowserListener listener : listeners) {
          listener.downloadCompleted(new WebBrowserEvent(WebBrowser.this));
          listener.documentCompleted(new WebBrowserEvent(WebBrowser.this));
        }
      }
    });
    page.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          setURL(e.getURL());
        }
      }
    });
    // Loaded once the caller has added its listeners, as a native browser does.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        setURL(url);
      }
    });
  }

  public void addWebBrowserListener(WebBrowserListener listener) {
    listeners.add(listener);
  }

  /** Loads the URL as a new page: the forward history is dropped. */
  public void setURL(URL url) {
    history.setSize(current + 1);
    history.add(url);
    current++;
    load();
  }

  /** Reloads the current page. */
  public void setURL() {
    page.getDocument().putProperty(Document.StreamDescriptionProperty, null);
    load();
  }

  public URL getURL() {
    return current < 0 ? null : history.get(current);
  }

  public void back() {
    if (isBackEnabled()) {
      current--;
      load();
    }
  }

  public void forward() {
    if (isForwardEnabled()) {
      current++;
      load();
    }
  }

  public boolean isBackEnabled() {
    return current > 0;
  }

  public boolean isForwardEnabled() {
    return current < history.size() - 1;
  }

  private void load() {
    for (WebBrowserListener listener : listeners) {
      listener.downloadStarted(new WebBrowserEvent(this));
    }
    try {
      page.setPage(getURL());
    } catch (IOException e) {
      page.setText("");
      for (WebBrowserListener listener : listeners) {
        listener.downloadError(new WebBrowserEvent(this));
      }
    }
  }
}
