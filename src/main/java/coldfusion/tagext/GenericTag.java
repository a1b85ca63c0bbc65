/*
 * A JSP tag base whose start hook caches the page's output writer for subclasses.
 */
package coldfusion.tagext;

import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.tagext.TagSupport;

public class GenericTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by onTagStart from the page context; null before that call.
	 */
	protected JspWriter out;

	protected void onTagStart() {
		out = pageContext.getOut();
	}

	protected void onTagEnd() {
	}
}
