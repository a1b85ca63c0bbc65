/*
 * Wraps one object and hands it back unchanged through getObject.
 */
package coldfusion.runtime.java;

public class JavaProxy {

	private Object object;

	public JavaProxy(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}
