/*
 * Stand-in for JDIC's browser listener (JDIC is not served by any package registry).
 */
package org.jdesktop.jdic.browser;

import java.util.EventListener;

public interface WebBrowserListener extends EventListener {
  void downloadStarted(WebBrowserEvent event);

  void downloadCompleted(WebBrowserEvent event);

  void downloadProgress(WebBrowserEvent event);

  void downloadError(WebBrowserEvent event);

  void documentCompleted(WebBrowserEvent event);

  void titleChange(WebBrowserEvent event);

  void statusTextChange(WebBrowserEvent event);
}
