/*
 * An abstract JSP page context that adds no members of its own.
 */
package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

public abstract class NeoPageContext extends PageContext {
}
