/*
 * A servlet that renders an HTML report on the current HTTP session: each attribute's
 * Java-serialized byte size, whether serialization succeeds, and a catalog of every class
 * reachable through declared field types and superclasses. Without a sessionObj parameter, doGet
 * prints session metadata and attributes, fills mapOfClasses through getAllFields, and then prints
 * the class catalog. With sessionObj, printSessionObjInfo follows a field path named in att and
 * lists the target's fields, with links that extend that path. mapOfClasses is instance state
 * rebuilt on each request, and doGet is synchronized so concurrent requests do not interleave on
 * it.
 */
package br.com.sytemex.serializablechecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(urlPatterns = "/serialcheck")
public class SerializableChecker extends HttpServlet {

	private static final long serialVersionUID = 201103311753L;

	/**
	 * Maps each visited class to its declared fields, in the order getDeclaredFields returns them;
	 * it also serves as the visited set that ends the recursive walk.
	 */
	private Map<Class<?>, List<FieldInfo>> mapOfClasses;

	/**
	 * Depth-first walk that records c's declared fields, then recurses into the superclass and
	 * into each field's declared type. Declared types are used, not runtime values, so primitives
	 * such as int and array types become keys too.
	 */
	public void getAllFields(Class<?> c, String fieldName) {
		if (mapOfClasses.containsKey(c)) {
			return;
		}

		Field[] fields = c.getDeclaredFields();

		List<FieldInfo> fieldInfoList = new ArrayList<FieldInfo>();
		for (Field f : fields) {
			fieldInfoList.add(new FieldInfo(f.getName(), f.getType(), f.getModifiers()));
		}

		// The entry must be stored before recursing; otherwise a class with a field of its own
		// type would recurse without end.
		mapOfClasses.put(c, fieldInfoList);

		if (c.getSuperclass() != null) {
			getAllFields(c.getSuperclass(), "extends");	
		}

		for (FieldInfo aFieldInfo: fieldInfoList) {
			getAllFields(aFieldInfo.getFieldClass(), aFieldInfo.getFieldName());
		}
	}

	
	/**
	 * Counts the whole stream output, including the stream header, so even null yields a small
	 * nonzero size. A NotSerializableException, which is an IOException, propagates, and callers
	 * treat it as not serializable.
	 */
	public int getSerialSize(Object o) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(o);
		// Closing flushes buffered block data, so the byte count is complete.
		oos.close();
		return out.toByteArray().length;
	}

	/**
	 * Walks c and its superclasses, looking only at interfaces each one declares directly;
	 * isAssignableFrom also accepts sub-interfaces of Serializable. A primitive class has no
	 * interfaces or superclass, so it yields false.
	 */
	public static boolean isSerializable(Class<?> c) {
		Class<?> interfaces[] = c.getInterfaces();
		for (Class<?> iFace: interfaces) {
			if (Serializable.class.isAssignableFrom(iFace)) {
				return true;
			}
		}
		return c.getSuperclass() != null && isSerializable(c.getSuperclass());
	}
	
	@Override
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// A fresh map per request keeps classes from earlier requests out of this catalog.
		mapOfClasses = new HashMap<Class<?>, List<FieldInfo>>();
		
		resp.setContentType("text/html; charset=UTF-8");
		PrintWriter out = resp.getWriter();
		
		out.println("<html>");
		out.println("<head><title>Session Serializable Checker</title><style type=\"text/css\">");
		out.println("body { background-color:#d0e4fe; font-family:arial; } h1 {color:black; text-align:center; font-size:16px;} p { font-size:14px; } li { font-size:14px; } .notSerializable {background-color:red;} .primitive {background-color:green;} .notSerializableWarning {background-color:yellow} ");
		out.println("</style></head><body>");
		out.println("<h1>Session Serializable Checker</h1><hr/>");
		
		if (req.getParameter("sessionObj") != null) {
			printSessionObjInfo(req, out);
		} else {
			printSessionInfo(req, out);
		}
		
		out.println("</body></html>");
		out.close();
	}

	private void printSessionObjInfo(HttpServletRequest req, PrintWriter out) {
		HttpSession session = req.getSession();

		String sessionObjParam = req.getParameter("sessionObj");
		String attParam = req.getParameter("att");
		
		Object o = session.getAttribute(sessionObjParam);
		
		if (attParam != null) {
			// att is a semicolon-separated path, so "a;b" reads field a of the attribute and then
			// field b of that value. Each step uses getDeclaredField on the current runtime class,
			// so inherited fields are not found. A failing step is logged and leaves o unchanged
			// before the walk moves on to the next name.
			String fieldNames[] = attParam.split(";");
			for (String fieldParam: fieldNames) {
				// A null reached partway through stops the walk, and nothing is printed for it.
				if (o == null) {
					break;
				}
				try {
					Field field = o.getClass().getDeclaredField(fieldParam);
					field.setAccessible(true);
					o = field.get(o);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}	
			}
		}
		
		if (o != null) {
			out.println("<p>Class: <a href=\"" + getServletPath(req) + "#" + o.getClass() + "\">" + o.getClass() + "</a></p>");
			out.println("<p>Value: " + escapeHtml(String.valueOf(o)) + "</p>");
			// serialSize stays 0 when serialization fails, so a failed value shows size 0 and
			// false.
			int serialSize = 0;
			boolean serializable = true;
			try {
				serialSize = getSerialSize(o);
			} catch (IOException e) {
				serializable = false;
			}
			
			out.println("<p>Serial Size: " + serialSize + " - Serializable: " + serializable + "</p>");
			
			out.println("<hr/><p>Fields and Values<p><hr/><ul>");
			Field fields[] = o.getClass().getDeclaredFields();
			for (Field field: fields) {
				field.setAccessible(true);
				try {
					Object fieldValue = field.get(o);
					// Both flags are reset for each field so one field's failure does not carry
					// over to the next.
					serializable = true;
					
					serialSize = 0;
					try {
						serialSize = getSerialSize(fieldValue);
					} catch (IOException e) {
						serializable = false;
					}

					// The value link appends this field's name to the current att path, so
					// following it drills one level deeper.
					out.println("<li class=\"" + (serializable ? "" : "notSerializable") + "\">" + Modifier.toString(field.getModifiers()) + " <a href=\"" + getServletPath(req) + "#" + field.getType() + "\">" + field.getType() + "</a> " + field.getName() + " = <a href=\"" +  getServletPath(req) + "?sessionObj=" + escapeHtml(sessionObjParam) + "&att=" + (attParam != null ? escapeHtml(attParam) + ";" : "") + field.getName() + "\">" + escapeHtml(String.valueOf(field.get(o))) + "</a> --> Serial Size: " + serialSize +  " Serializable: " + serializable + "</li>");
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			out.println("</ul>");
		}
	}

	/**
	 * Escapes HTML special characters so request values can be echoed into the page safely.
	 */
	private static String escapeHtml(String s) {
		// null passes straight through unchanged.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private String getServletPath(HttpServletRequest req) {
		// Includes the context path so the generated links resolve under any deployment path.
		return req.getContextPath() + req.getServletPath();
	}

	private void printSessionInfo(HttpServletRequest req, PrintWriter out)
			throws IOException {
		out.println("<ul>");
		HttpSession session = req.getSession();
		out.println("<li>Creation Id: " + session.getId() + "</li>");
		out.println("<li>Creation Time: " + new Date(session.getCreationTime()) + "</li>");
		out.println("<li>Last Accessed Time: " + new Date(session.getLastAccessedTime()) + "</li>");
		out.println("<li>Max Inactive Interval: " + session.getMaxInactiveInterval()+ "</li>");
		out.println("</ul><hr/><p>Session Attributes</p><hr/><ul>");
		
		Enumeration<String> attNames = session.getAttributeNames();
		
		// Each attribute is serialized in its own stream, so an object reached from two attributes
		// is counted in both.
		int totalSize = 0;
		
		while (attNames.hasMoreElements()) {
			String name = attNames.nextElement();
			Object value = session.getAttribute(name);
			boolean serializable = true;
			
			int serialSize = 0;
			try {
				serialSize = getSerialSize(value);
			} catch (IOException e) {
				serializable = false;
			}
			totalSize += serialSize;
			// Adds the attribute's runtime class and everything reachable from it to the catalog
			// printed below.
			getAllFields(value.getClass(), "");
			out.println("<li class=\"" + (serializable ? "" : "notSerializable") + "\"><a href=\"#" + value.getClass() + "\">" +  value.getClass() + "</a> " + escapeHtml(name) + " = <a href=\"" + getServletPath(req) + "?sessionObj=" + escapeHtml(name) + "\">" + escapeHtml(String.valueOf(value)) + "</a> --> Serial Size: " + serialSize +  " Serializable: " + serializable + "</li>");
		}
		out.println("</ul><p>Total Serial Size: " + totalSize + "</p><hr/><p>Classes</p><hr/>");
		printSerializableStatusAndClasses(out);
	}
	
	public void printSerializableStatusAndClasses(PrintWriter out) {
		// HashMap iteration order is unspecified, so the catalog order can differ between
		// requests.
		for (Class<?> c: mapOfClasses.keySet()) {
			List<FieldInfo> value = mapOfClasses.get(c);
			boolean serializable = isSerializable(c);
			// The anchor name is the class's toString, matching the href="#"+class links built
			// elsewhere, so those links jump here. Primitives are styled green; non-primitive
			// classes without Serializable are styled yellow.
			out.println("<p class=\"" + (c.isPrimitive() ? "primitive" : serializable ? "" : "notSerializableWarning") + "\"><a name=\"" + c + "\">" + c + (c.getSuperclass() == null ? "" : " extends <a href=\"#" + c.getSuperclass() + "\">" + c.getSuperclass() + "</a>") + " - implements Serializable: " + serializable + " - Primitive: " + c.isPrimitive() + "</p></a>");
			
			if (value.size() > 0) {
				out.println("<p>Fields:</p><ul>");
				for (FieldInfo fi: value) {
					out.println("<li>" + Modifier.toString(fi.getModifiers()) + " <a href=\"#" + fi.getFieldClass() + "\">" + fi.getFieldClass() + "</a> " + fi.getFieldName() + "</li>");
				}
				out.println("</ul>");
			}
			
			out.println("<hr/>");
		}
	}
}
