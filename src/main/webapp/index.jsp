<%@ page import="coldfusion.osgi.services.ImageService, org.osgi.framework.BundleContext" %>
<%@ taglib prefix="cf" uri="/WEB-INF/image.tld" %>
<%
	BundleContext context = (BundleContext)application.getAttribute("osgi-bundlecontext");
	ImageService images = (ImageService)context.getService(context.getServiceReference(ImageService.class.getName()));
	String source = request.getParameter("image");
	if (source != null) {
		Object image = images.imageRead(source, null);
		images.resize(image, "200", "", "highQuality");
		pageContext.setAttribute("image", image);
	}
%>
<html>
<body>
<form>Image (a path or URL): <input name="image" size="60"> <input type="submit" value="Show"></form>
<% if (source != null) { %>
<p><cf:image action="writetobrowser" source="${image}" format="png" /></p>
<% } %>
<p><cf:image action="captcha" text="Im4ge" difficulty="medium" fonts="DejaVu Sans, DejaVu Serif" /></p>
</body>
</html>
