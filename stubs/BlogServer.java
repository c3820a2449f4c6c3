// Stand-in for the blog service (Blogger, metaWeblog, MovableType XML-RPC APIs plus theZpace.getMediaObject)
// that moJave's profiles point at; the real service can't be had. Holds users, blogs, posts and categories
// in memory, seeded from stubs/seed.xml.
//
// Run from /work/main:  java stubs/BlogServer.java PORT
// Listens on 127.0.0.1:PORT and is meant to be used as the HTTP proxy of the emulator's JVM
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it answers any host and path:
// POST = XML-RPC call, GET = picture from stubs/pictures/ named by the last path segment.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BlogServer {

  // ---- in-memory store ----

  static class User {
    String name, password, userid, firstname, lastname, nickname, email, url;
    List<Blog> blogs = new ArrayList<>();
  }

  static class Blog {
    String id, name, url;
    List<String[]> categories = new ArrayList<>(); // {categoryId, categoryName}
    List<Post> posts = new ArrayList<>();
  }

  static class Post {
    int id;
    String title, body, userid;
    List<String> categories = new ArrayList<>();
    LocalDateTime created;
  }

  /** An XML-RPC fault; thrown by method implementations, turned into a fault response. */
  static class Fault extends Exception {
    final int code;
    Fault(int code, String message) { super(message); this.code = code; }
  }

  static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyyMMdd'T'HH:mm:ss");
  static final Map<String, User> users = new LinkedHashMap<>();
  static int nextPostId = 1;
  static Path baseDir = Path.of("stubs");

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless", "true");
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    if (args.length > 1) baseDir = Path.of(args[1]);
    loadSeed(baseDir.resolve("seed.xml").toFile());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", BlogServer::handle);
    server.start();
    System.out.println("BlogServer listening on 127.0.0.1:" + port + " (" + users.size() + " user(s), next post id " + nextPostId + ")");
  }

  static void loadSeed(File file) throws Exception {
    Element root = newBuilder().parse(file).getDocumentElement();
    for (Element u : children(root, "user")) {
      User user = new User();
      user.name = u.getAttribute("name");
      user.password = u.getAttribute("password");
      user.userid = u.getAttribute("userid");
      user.firstname = u.getAttribute("firstname");
      user.lastname = u.getAttribute("lastname");
      user.nickname = u.getAttribute("nickname");
      user.email = u.getAttribute("email");
      user.url = u.getAttribute("url");
      for (Element b : children(u, "blog")) {
        Blog blog = new Blog();
        blog.id = b.getAttribute("id");
        blog.name = b.getAttribute("name");
        blog.url = b.getAttribute("url");
        for (Element c : children(b, "category")) blog.categories.add(new String[] {c.getAttribute("id"), c.getAttribute("name")});
        for (Element p : children(b, "post")) {
          Post post = new Post();
          post.id = Integer.parseInt(p.getAttribute("id"));
          post.title = p.getAttribute("title");
          post.body = p.getTextContent().trim();
          post.userid = user.userid;
          post.created = LocalDateTime.parse(p.getAttribute("date"), ISO);
          for (String c : p.getAttribute("categories").split(",")) if (!c.isBlank()) post.categories.add(c.trim());
          blog.posts.add(post);
          nextPostId = Math.max(nextPostId, post.id + 1);
        }
        user.blogs.add(blog);
      }
      users.put(user.name, user);
    }
  }

  // ---- HTTP ----

  static void handle(HttpExchange ex) {
    try (ex) {
      String path = ex.getRequestURI().getPath();
      if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
        servePicture(ex, path == null ? "" : path);
        return;
      }
      byte[] request = ex.getRequestBody().readAllBytes();
      String response;
      synchronized (users) {
        response = call(request);
      }
      send(ex, 200, "text/xml; charset=UTF-8", response.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      System.out.println("error: " + e);
    }
  }

  static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.getResponseHeaders().set("Connection", "close");
    ex.sendResponseHeaders(status, body.length);
    ex.getResponseBody().write(body);
  }

  static void servePicture(HttpExchange ex, String path) throws Exception {
    String name = path.substring(path.lastIndexOf('/') + 1);
    File file = baseDir.resolve("pictures").resolve(name).toFile();
    if (name.isEmpty() || name.startsWith(".") || !file.isFile()) {
      System.out.println("GET " + path + " -> 404");
      send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String lower = name.toLowerCase();
    String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif"
        : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    byte[] data = Files.readAllBytes(file.toPath());
    System.out.println("GET " + path + " -> " + type + " " + data.length + " bytes");
    send(ex, 200, type, data);
  }

  // ---- XML-RPC: request parsing ----

  static DocumentBuilder newBuilder() throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    f.setExpandEntityReferences(false);
    DocumentBuilder builder = f.newDocumentBuilder();
    builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // errors as exceptions only, nothing on stderr
    return builder;
  }

  static List<Element> children(Element parent, String name) {
    List<Element> result = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) result.add((Element) n);
    return result;
  }

  static Element child(Element parent, String name) {
    List<Element> list = children(parent, name);
    return list.isEmpty() ? null : list.get(0);
  }

  /** Converts a &lt;value&gt; element into String, Integer, Boolean, Double, LocalDateTime, byte[], Map or List. */
  static Object parseValue(Element value) {
    Element typed = child(value, null);
    if (typed == null) return value.getTextContent();
    String text = typed.getTextContent();
    switch (typed.getNodeName()) {
      case "i4": case "int": return Integer.parseInt(text.trim());
      case "boolean": return text.trim().equals("1") || text.trim().equalsIgnoreCase("true");
      case "double": return Double.parseDouble(text.trim());
      case "dateTime.iso8601": return parseDate(text);
      case "base64": return Base64.getMimeDecoder().decode(text.trim());
      case "struct": {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Element m : children(typed, "member"))
          map.put(child(m, "name").getTextContent().trim(), parseValue(child(m, "value")));
        return map;
      }
      case "array": {
        List<Object> list = new ArrayList<>();
        Element data = child(typed, "data");
        if (data != null) for (Element v : children(data, "value")) list.add(parseValue(v));
        return list;
      }
      default: return text; // <string> and anything unknown
    }
  }

  /** Accepts yyyyMMddTHH:mm:ss and variants with dashes, without colons or with a zone suffix; null if unreadable. */
  static LocalDateTime parseDate(String text) {
    String digits = text.trim().replace("-", "").replace(":", "");
    try {
      return LocalDateTime.parse(digits.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
    } catch (RuntimeException e) {
      return null;
    }
  }

  static String call(byte[] request) {
    String method = "?";
    try {
      Element root;
      try {
        root = newBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
      } catch (Exception e) {
        throw new Fault(800, "Bad request: " + e.getMessage());
      }
      Element name = child(root, "methodName");
      if (name == null) throw new Fault(800, "Bad request: no methodName.");
      method = name.getTextContent().trim();
      List<Object> params = new ArrayList<>();
      Element ps = child(root, "params");
      if (ps != null) for (Element p : children(ps, "param")) params.add(parseValue(child(p, "value")));
      Object result = dispatch(method, params);
      System.out.println(method + " -> " + describe(result));
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><methodResponse><params><param>");
      writeValue(sb, result);
      return sb.append("</param></params></methodResponse>").toString();
    } catch (Fault f) {
      System.out.println(method + " -> fault " + f.code + " " + f.getMessage());
      return fault(f.code, f.getMessage());
    } catch (RuntimeException e) {
      System.out.println(method + " -> fault 800 " + e);
      return fault(800, "Bad request: " + e);
    }
  }

  static String describe(Object o) {
    if (o instanceof List) return "array[" + ((List<?>) o).size() + "]";
    if (o instanceof Map) return "struct" + ((Map<?, ?>) o).keySet();
    return o.getClass().getSimpleName().toLowerCase() + " " + o;
  }

  // ---- XML-RPC: response writing ----

  static String fault(int code, String message) {
    Map<String, Object> f = new LinkedHashMap<>();
    f.put("faultCode", code);
    f.put("faultString", message);
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><methodResponse><fault>");
    writeValue(sb, f);
    return sb.append("</fault></methodResponse>").toString();
  }

  static void writeValue(StringBuilder sb, Object v) {
    sb.append("<value>");
    if (v instanceof Integer) sb.append("<int>").append(v).append("</int>");
    else if (v instanceof Boolean) sb.append("<boolean>").append((Boolean) v ? 1 : 0).append("</boolean>");
    else if (v instanceof LocalDateTime) sb.append("<dateTime.iso8601>").append(ISO.format((LocalDateTime) v)).append("</dateTime.iso8601>");
    else if (v instanceof byte[]) sb.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) v)).append("</base64>");
    else if (v instanceof Map) {
      sb.append("<struct>");
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        sb.append("<member><name>").append(escape(e.getKey().toString())).append("</name>");
        writeValue(sb, e.getValue());
        sb.append("</member>");
      }
      sb.append("</struct>");
    } else if (v instanceof List) {
      sb.append("<array><data>");
      for (Object item : (List<?>) v) writeValue(sb, item);
      sb.append("</data></array>");
    } else {
      String s = String.valueOf(v);
      // An empty string goes out as a single space, so the client reads " " where standard XML-RPC
      // would give an empty string.
      sb.append("<string>").append(s.isEmpty() ? " " : escape(s)).append("</string>"); // the client drops empty strings
    }
    sb.append("</value>");
  }

  static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // ---- methods ----

  static Object dispatch(String method, List<Object> p) throws Fault {
    switch (method) {
      case "blogger.getUserInfo": {
        User u = login(p, 1);
        return struct("userid", u.userid, "firstname", u.firstname, "lastname", u.lastname,
            "nickname", u.nickname, "email", u.email, "url", u.url);
      }
      case "blogger.getUsersBlogs": {
        User u = login(p, 1);
        List<Object> list = new ArrayList<>();
        for (Blog b : u.blogs) list.add(struct("blogid", b.id, "blogName", b.name, "url", b.url));
        return list;
      }
      case "blogger.getRecentPosts": {
        Blog b = blog(login(p, 2), str(p, 1));
        List<Object> list = new ArrayList<>();
        for (Post post : recent(b, p, 4)) {
          StringBuilder content = new StringBuilder("<title>").append(post.title).append("</title>");
          for (String c : post.categories) content.append("<category>").append(c).append("</category>");
          content.append(post.body);
          list.add(struct("content", content.toString(), "userid", post.userid,
              "postid", String.valueOf(post.id), "dateCreated", post.created));
        }
        return list;
      }
      case "metaWeblog.getRecentPosts": {
        Blog b = blog(login(p, 1), str(p, 0));
        List<Object> list = new ArrayList<>();
        for (Post post : recent(b, p, 3)) list.add(fullPost(post));
        return list;
      }
      case "mt.getRecentPostTitles": {
        Blog b = blog(login(p, 1), str(p, 0));
        List<Object> list = new ArrayList<>();
        for (Post post : recent(b, p, 3))
          list.add(struct("title", post.title, "postid", String.valueOf(post.id), "userid", post.userid, "dateCreated", post.created));
        return list;
      }
      case "metaWeblog.getPost":
        return fullPost(post(login(p, 1), str(p, 0)));
      case "mt.getCategoryList": {
        Blog b = blog(login(p, 1), str(p, 0));
        List<Object> list = new ArrayList<>();
        for (String[] c : b.categories) list.add(struct("categoryId", c[0], "categoryName", c[1]));
        return list;
      }
      case "blogger.newPost": {
        User u = login(p, 2);
        Blog b = blog(u, str(p, 1));
        Post post = newPost(b, u);
        applyBloggerContent(post, str(p, 4));
        return String.valueOf(post.id);
      }
      case "metaWeblog.newPost": {
        User u = login(p, 1);
        Blog b = blog(u, str(p, 0));
        Map<?, ?> s = map(p, 3);
        Post post = newPost(b, u);
        applyStruct(post, s);
        if (s.get("dateCreated") instanceof LocalDateTime) post.created = (LocalDateTime) s.get("dateCreated");
        return String.valueOf(post.id);
      }
      case "blogger.editPost":
        applyBloggerContent(post(login(p, 2), str(p, 1)), str(p, 4));
        return true;
      case "metaWeblog.editPost":
        applyStruct(post(login(p, 1), str(p, 0)), map(p, 3)); // dateCreated stays as it was
        return true;
      case "blogger.deletePost": {
        User u = login(p, 2);
        Post post = post(u, str(p, 1));
        for (Blog b : u.blogs) b.posts.remove(post);
        return true;
      }
      case "theZpace.getMediaObject":
        blog(login(p, 1), str(p, 0));
        return mediaObject(map(p, 3));
      default:
        throw new Fault(803, "Unknown method " + method + ".");
    }
  }

  static Map<String, Object> struct(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static String str(List<Object> p, int i) {
    return i < p.size() && p.get(i) != null ? p.get(i).toString() : "";
  }

  static int num(Object o, int fallback) {
    if (o instanceof Number) return ((Number) o).intValue();
    try { return Integer.parseInt(String.valueOf(o).trim()); } catch (RuntimeException e) { return fallback; }
  }

  static Map<?, ?> map(List<Object> p, int i) throws Fault {
    if (i < p.size() && p.get(i) instanceof Map) return (Map<?, ?>) p.get(i);
    throw new Fault(800, "Bad request: parameter " + (i + 1) + " must be a struct.");
  }

  /** Checks user name and password at positions i and i+1. */
  static User login(List<Object> p, int i) throws Fault {
    User u = users.get(str(p, i));
    if (u == null || !u.password.equals(str(p, i + 1))) throw new Fault(801, "Wrong user name or password.");
    return u;
  }

  static Blog blog(User u, String id) throws Fault {
    for (Blog b : u.blogs) if (b.id.equals(id.trim())) return b;
    throw new Fault(802, "No such blog.");
  }

  static Post post(User u, String id) throws Fault {
    for (Blog b : u.blogs) for (Post post : b.posts) if (String.valueOf(post.id).equals(id.trim())) return post;
    throw new Fault(802, "No such post.");
  }

  /** Posts of a blog, newest first (ties: higher id first), limited by the numberOfPosts parameter at index i. */
  static List<Post> recent(Blog b, List<Object> p, int i) {
    List<Post> list = new ArrayList<>(b.posts);
    list.sort(Comparator.comparing((Post x) -> x.created).thenComparingInt(x -> x.id).reversed());
    int limit = i < p.size() ? num(p.get(i), list.size()) : list.size();
    return list.subList(0, Math.max(0, Math.min(limit, list.size())));
  }

  static Map<String, Object> fullPost(Post post) {
    return struct("title", post.title, "description", post.body, "categories", new ArrayList<>(post.categories),
        "postid", String.valueOf(post.id), "userid", post.userid, "dateCreated", post.created);
  }

  static Post newPost(Blog b, User u) {
    Post post = new Post();
    post.id = nextPostId++;
    post.userid = u.userid;
    post.created = LocalDateTime.now().withNano(0);
    b.posts.add(post);
    return post;
  }

  static final Pattern TITLE = Pattern.compile("^\\s*<title>(.*?)</title>", Pattern.DOTALL);
  static final Pattern CATEGORY = Pattern.compile("^\\s*<category>(.*?)</category>", Pattern.DOTALL);

  /** Blogger-style content: leading &lt;title&gt;, then &lt;category&gt; elements, then the HTML body. */
  static void applyBloggerContent(Post post, String content) {
    post.title = "";
    post.categories.clear();
    Matcher m = TITLE.matcher(content);
    if (m.find()) {
      post.title = m.group(1).trim();
      content = content.substring(m.end());
    }
    for (m = CATEGORY.matcher(content); m.find(); m = CATEGORY.matcher(content)) {
      post.categories.add(m.group(1).trim());
      content = content.substring(m.end());
    }
    post.body = content.trim();
  }

  static void applyStruct(Post post, Map<?, ?> s) {
    post.title = s.get("title") == null ? "" : s.get("title").toString();
    post.body = s.get("description") == null ? "" : s.get("description").toString();
    if (s.get("categories") instanceof List) {
      post.categories.clear();
      for (Object c : (List<?>) s.get("categories")) post.categories.add(String.valueOf(c));
    }
  }

  // ---- pictures ----

  static Object mediaObject(Map<?, ?> request) throws Fault {
    String url = String.valueOf(request.get("url"));
    String path = url.replaceAll("[?#].*$", "");
    String name = path.substring(path.lastIndexOf('/') + 1);
    File file = baseDir.resolve("pictures").resolve(name).toFile();
    BufferedImage source = null;
    try {
      if (!name.isEmpty() && !name.startsWith(".") && file.isFile()) source = ImageIO.read(file);
    } catch (Exception e) {
      source = null;
    }
    if (source == null) throw new Fault(804, "No such picture.");
    List<Object> images = new ArrayList<>();
    if (request.get("img_data") instanceof List) {
      for (Object o : (List<?>) request.get("img_data")) {
        Map<?, ?> want = o instanceof Map ? (Map<?, ?>) o : Map.of();
        BufferedImage scaled = scaled(source, num(want.get("width"), 0), num(want.get("height"), 0));
        byte[] png = png(scaled);
        images.add(struct("type", "image/png", "width", scaled.getWidth(), "height", scaled.getHeight(),
            "bytes", png.length, "data", png));
      }
    }
    return struct("url", url, "src_type", "image/png", "src_width", source.getWidth(),
        "src_height", source.getHeight(), "img_data", images);
  }

  /** The picture scaled down (aspect ratio kept, never enlarged) to fit maxW x maxH (0 or less = no limit). */
  static BufferedImage scaled(BufferedImage src, int maxW, int maxH) {
    double scale = 1.0;
    if (maxW > 0) scale = Math.min(scale, (double) maxW / src.getWidth());
    if (maxH > 0) scale = Math.min(scale, (double) maxH / src.getHeight());
    int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
    int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
    if (maxW > 0) w = Math.min(w, maxW);
    if (maxH > 0) h = Math.min(h, maxH);
    boolean alpha = src.getColorModel().hasAlpha();
    BufferedImage out = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.drawImage(src, 0, 0, w, h, null);
    g.dispose();
    return out;
  }

  static byte[] png(BufferedImage image) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(image, "png", bytes);
      return bytes.toByteArray();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
