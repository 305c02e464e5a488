/*
 * Stand-in for JDIC's browser event (JDIC is not served by any package registry).
 */
package org.jdesktop.jdic.browser;

import java.util.EventObject;

public class WebBrowserEvent extends EventObject {
  private static final long serialVersionUID = 1L;

  public WebBrowserEvent(WebBrowser source) {
    super(source);
  }
}
