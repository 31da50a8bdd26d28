// Stand-in of the app's back end for local runs and tests (see BackendServer): the pages the app opens in
// WebActivity (about, share, contents, apps, file downloads; their buttons call the app's APP.cmd bridge)
// and the plain placeholder files it serves: PNG images (one solid shape, a colour per name), PDF and
// text downloads, and the update's APK.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import static stubserver.BackendServer.str;

class Pages {

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px;color:#222}a{color:#1e6fd9}"
                + "button{margin:4px 0;padding:8px 12px;display:block}li{margin:8px 0}.d{color:#888}</style>"
                + "</head><body>" + body + "</body></html>";
    }

    /** A button that calls the app's bridge: APP.cmd(name, json). */
    private static String cmd(String label, String name, String json) {
        return "<button onclick=\"APP.cmd('" + name + "', JSON.stringify(" + json + "))\">" + esc(label) + "</button>";
    }

    static String about(BackendServer s) {
        return page("关于我们", "<h3>" + esc(str(s.company, "name")) + "</h3>"
                + "<img src=\"/img/logo.png\" width=\"96\" height=\"96\">"
                + "<p>移动办公平台</p><p class=\"d\">最新版本：" + esc(str(s.version, "versionno")) + "</p>");
    }

    static String share(BackendServer s) {
        return page("推广分享", "<h3>扫码下载移动办公</h3><img src=\"/img/qrcode.png\" width=\"200\" height=\"200\">"
                + "<p><a href=\"" + esc(s.versionUrl()) + "\">下载安装包</a></p>"
                + cmd("下载并安装", "downloadApp", "{url:'" + s.versionUrl() + "'}"));
    }

    static String contentList(BackendServer s, String type) {
        StringBuilder b = new StringBuilder("<ul>");
        for (Map<String, Object> c : s.contentsOf(type))
            b.append("<li><a href=\"/cms/view.html?id=").append(esc(str(c, "id"))).append("\">").append(esc(str(c, "title")))
                    .append("</a> <span class=\"d\">").append(esc(str(c, "date"))).append("</span></li>");
        Map<String, Object> m = BackendServer.find(s.messages, "type", type);
        return page(m == null ? "列表" : str(m, "title"), b.append("</ul>").toString());
    }

    static String content(BackendServer s, Map<String, Object> c) {
        if (c == null) return page("内容", "<p>内容不存在</p>");
        String body = "<h3>" + esc(str(c, "title")) + "</h3><p class=\"d\">" + esc(str(c, "date")) + "</p>";
        if (!"tzgg".equals(str(c, "type"))) {
            String img = "/img/news/" + str(c, "id") + ".png";
            body += "<img src=\"" + img + "\" style=\"width:100%\" onclick=\"APP.cmd('viewImg', JSON.stringify({srcs:['"
                    + img + "'],index:0}))\">";
        }
        return page(str(c, "title"), body + "<p>" + esc(str(c, "content")) + "</p>" + cmd("返回", "dialogClose", "{}"));
    }

    static String app(BackendServer s, Map<String, Object> a) {
        String name = a == null ? "应用" : str(a, "text");
        return page(name, "<h3>" + esc(name) + "</h3><p>" + esc(str(s.company, "name")) + "</p>" + cmd("关闭", "close", "{}"));
    }

    static String files(BackendServer s) {
        StringBuilder b = new StringBuilder("<h3>资料下载</h3><ul>");
        for (Map<String, Object> f : s.files) {
            String url = "/files/" + str(f, "name");
            b.append("<li>").append(esc(str(f, "title"))).append(" <a href=\"").append(url).append("\">下载</a>")
                    .append(cmd("打开", str(f, "name").endsWith(".pdf") ? "openPdf" : "openFile", "{url:'" + url + "'}"))
                    .append("</li>");
        }
        b.append("</ul>");
        List<Map<String, Object>> pics = s.contentsOf("tpxw");
        StringBuilder srcs = new StringBuilder();
        for (Map<String, Object> c : pics) srcs.append(srcs.length() == 0 ? "" : ",").append("'/img/news/").append(str(c, "id")).append(".png'");
        b.append(cmd("查看图片", "viewImg", "{srcs:[" + srcs + "],index:0}"))
                .append(cmd("上传图片", "upload", "{url:'/file/upload.do',cb:'uploaded'}"))
                .append(cmd("横屏查看", "HScreen", "{url:'/app/files.html',NativeHead:'1'}"))
                .append(cmd("关闭", "close", "{}"))
                .append("<p id=\"up\"></p><script>function uploaded(res){document.getElementById('up').innerHTML ="
                        + " res.code == 200 ? '<img src=\"' + res.data + '\" width=\"120\">' : res.msg;}</script>");
        return page("资料下载", b.toString());
    }

    /** A placeholder PNG: news pictures are a filled banner, the rest a filled circle; the colour comes from the name. */
    static byte[] png(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        boolean banner = path.startsWith("/img/news/");
        int w = banner ? 640 : 128;
        int h = banner ? 240 : 128;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f));
        if (banner) g.fillRect(0, 0, w, h);
        else g.fillOval(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF naming the file. */
    static byte[] pdf(String name) {
        String text = "BT /F1 18 Tf 72 760 Td (Stand-in document: " + name.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = b.length();
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** The update's package: a small zip naming the version (not installable). */
    static byte[] apk(BackendServer s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("assets/stand-in.txt"));
            zip.write(("Stand-in package of version " + str(s.version, "versionno") + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
