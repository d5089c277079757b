/*
 * Turns SVG bytes into PNG bytes: the XML is parsed into a DOM, a canvas is sized from the root's
 * width, height and viewBox, and every element is drawn onto it by walking the tree. Each element
 * is handled in the same order: its name is resolved, its style is merged with the inherited one,
 * its transform is applied, and it is then drawn as a group, as text or as a shape. Each element
 * gets its own copy of the style map, so changes made for a child never reach its parent or
 * siblings. Path data is split into tokens and run as a small command machine, and arc commands
 * are converted to Arc2D segments.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.common.images.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Draws an SVG image into a PNG, so that document formats without SVG support can show it. The
 * basic shapes, paths, text, groups and transforms are drawn with their fill, stroke and opacity;
 * gradients, filters and clipping are not.
 */
public class SvgToPngConverter {

    /**
     * Matches an optional sign, then digits with an optional fraction or a fraction alone, then an
     * optional exponent; "10-5" yields 10 and -5, and "1.2.3" yields 1.2 and .3.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
    /**
     * One transform function and its argument text, with no nesting; "translate(10,20) rotate(45)"
     * gives two matches.
     */
    private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
    /**
     * Either a single command letter or a number; commas, blanks and any other letter fall between
     * tokens and are skipped.
     */
    private static final Pattern PATH_TOKEN = Pattern.compile("[MmLlHhVvCcSsQqTtAaZz]|" + NUMBER.pattern());
    /**
     * Keys are lower case because color() lower-cases a value before looking it up; a name not
     * found here is drawn black.
     */
    private static final Map<String, Color> NAMED_COLORS = new HashMap<>();
    /**
     * The largest side, in pixels, of the drawn image: 4096 x 4096 pixels take 64 MB.
     */
    private static final int MAX_SIZE = 4096;

    static {
        NAMED_COLORS.put("black", Color.BLACK);
        NAMED_COLORS.put("white", Color.WHITE);
        NAMED_COLORS.put("red", Color.RED);
        NAMED_COLORS.put("green", new Color(0, 128, 0));
        NAMED_COLORS.put("blue", Color.BLUE);
        NAMED_COLORS.put("yellow", Color.YELLOW);
        NAMED_COLORS.put("orange", new Color(255, 165, 0));
        NAMED_COLORS.put("gray", Color.GRAY);
        NAMED_COLORS.put("grey", Color.GRAY);
        NAMED_COLORS.put("silver", new Color(192, 192, 192));
        NAMED_COLORS.put("purple", new Color(128, 0, 128));
        NAMED_COLORS.put("navy", new Color(0, 0, 128));
        // Alpha 0 stays 0 after color() scales it, so this paints invisibly rather than being
        // treated as none.
        NAMED_COLORS.put("transparent", new Color(0, 0, 0, 0));
    }

    /**
     * Kept as given and parsed again on every call to convertToSvg2Png.
     */
    private final byte[] svg;

    public SvgToPngConverter(byte[] svg) {
        this.svg = svg;
    }

    /**
     * The PNG bytes of the drawn image.
     */
    public byte[] convertToSvg2Png() throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A document containing any DOCTYPE then fails to parse and reaches the caller as the
            // IOException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            // The factory is not namespace-aware, so getLocalName returns null for every element
            // and draw falls back to the tag name.
            root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(svg)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Invalid SVG image", e);
        }
        // An absent viewBox gives an empty array, so every viewBox branch below checks for exactly
        // four numbers.
        double[] viewBox = numbers(root.getAttribute("viewBox"));
        // A missing or percentage width falls back to the viewBox width, or to 300 if there is no
        // usable viewBox; "100%" with viewBox "0 0 50 25" gives 50.
        double width = length(root.getAttribute("width"), viewBox.length == 4 ? viewBox[2] : 300);
        double height = length(root.getAttribute("height"), viewBox.length == 4 ? viewBox[3] : 150);
        // An image larger than MAX_SIZE pixels a side is drawn scaled down whole to that size.
        double scale = Math.max(width, height) > MAX_SIZE ? MAX_SIZE / Math.max(width, height) : 1;
        // For 100000 x 50000 the scale is 4096 / 100000 = 0.04096, giving 4096 x 2048 pixels;
        // Math.max keeps a zero or negative size at one pixel.
        int pixelWidth = Math.max(1, (int) Math.ceil(width * scale));
        int pixelHeight = Math.max(1, (int) Math.ceil(height * scale));

        // ARGB keeps every pixel that nothing paints transparent.
        BufferedImage image = new BufferedImage(pixelWidth, pixelHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The downscale is applied first, so the viewBox mapping below runs inside it: user units
        // map to the declared size, and the declared size maps to pixels.
        if (scale < 1) {
            g.scale(scale, scale);
        }
        if (viewBox.length == 4 && viewBox[2] > 0 && viewBox[3] > 0) {
            // With viewBox "0 0 50 25" and width 100, one user unit covers two declared units.
            g.scale(width / viewBox[2], height / viewBox[3]);
            g.translate(-viewBox[0], -viewBox[1]);
        }
        // The initial values for the root's children: fill black, no stroke.
        Map<String, String> style = new HashMap<>();
        style.put("fill", "black");
        style.put("stroke", "none");
        drawChildren(g, root, style);
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Only element children are drawn; text nodes are read separately by drawText through
     * getTextContent.
     */
    private void drawChildren(Graphics2D g, Element parent, Map<String, String> parentStyle) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                draw(g, (Element) child, parentStyle);
            }
        }
    }

    private void draw(Graphics2D g, Element element, Map<String, String> parentStyle) {
        String name = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
        // Drops a prefix, so "svg:rect" becomes "rect"; without a colon indexOf returns -1 and the
        // whole name is kept.
        name = name.substring(name.indexOf(':') + 1);
        // These elements and all of their children are never drawn.
        if ("defs".equals(name) || "title".equals(name) || "desc".equals(name) || "style".equals(name)) {
            return;
        }
        // The style is merged before the display check because display may come from the style
        // attribute as well as from a presentation attribute.
        Map<String, String> style = style(element, parentStyle);
        if ("none".equals(style.get("display"))) {
            return;
        }
        // The element's transform is concatenated to the current one and undone afterwards, so
        // siblings don't inherit it.
        AffineTransform saved = g.getTransform();
        g.transform(transform(element.getAttribute("transform")));
        // A nested svg or an a element is drawn like a group: its children are drawn with its
        // style and transform.
        if ("g".equals(name) || "svg".equals(name) || "a".equals(name)) {
            drawChildren(g, element, style);
        } else if ("text".equals(name)) {
            drawText(g, element, style);
        } else {
            Shape shape = shape(name, element);
            if (shape != null) {
                // A line is only stroked, so under the default stroke of none a line without its
                // own stroke paints nothing.
                paint(g, shape, style, !"line".equals(name));
            }
        }
        g.setTransform(saved);
    }

    /**
     * An absent attribute reads as 0, because getAttribute returns an empty string for it and
     * length then falls back to 0.
     */
    private static Shape shape(String name, Element e) {
        switch (name) {
            case "rect":
                double rx = number(e, "rx");
                // When ry is absent it takes rx; RoundRectangle2D takes corner diameters, so rx 5
                // becomes an arc width of 10.
                double ry = e.hasAttribute("ry") ? number(e, "ry") : rx;
                return rx > 0 || ry > 0
                        ? new RoundRectangle2D.Double(number(e, "x"), number(e, "y"), number(e, "width"), number(e, "height"), rx * 2, ry * 2)
                        : new Rectangle2D.Double(number(e, "x"), number(e, "y"), number(e, "width"), number(e, "height"));
            case "circle":
                double r = number(e, "r");
                // The bounding box of the circle: r 10 at (50,50) gives (40,40,20,20).
                return new Ellipse2D.Double(number(e, "cx") - r, number(e, "cy") - r, r * 2, r * 2);
            case "ellipse":
                double erx = number(e, "rx");
                double ery = number(e, "ry");
                return new Ellipse2D.Double(number(e, "cx") - erx, number(e, "cy") - ery, erx * 2, ery * 2);
            case "line":
                return new Line2D.Double(number(e, "x1"), number(e, "y1"), number(e, "x2"), number(e, "y2"));
            case "polyline":
            case "polygon":
                double[] points = numbers(e.getAttribute("points"));
                // Fewer than two points draw nothing; an odd trailing number is ignored by the
                // loop bound i + 1 < length.
                if (points.length < 4) {
                    return null;
                }
                Path2D.Double poly = new Path2D.Double();
                poly.moveTo(points[0], points[1]);
                for (int i = 2; i + 1 < points.length; i += 2) {
                    poly.lineTo(points[i], points[i + 1]);
                }
                if ("polygon".equals(name)) {
                    poly.closePath();
                }
                return poly;
            case "path":
                return path(e.getAttribute("d"));
            default:
                return null;
        }
    }

    /**
     * Splits the data into tokens first, then walks them with an index; each pass either reads a
     * command letter or consumes one argument set of the current command.
     */
    private static Path2D path(String d) {
        Path2D.Double path = new Path2D.Double();
        Matcher m = PATH_TOKEN.matcher(d);
        List<String> tokens = new ArrayList<>();
        while (m.find()) {
            tokens.add(m.group());
        }
        // Numbers that come before any letter are read as a moveto.
        char command = 'M';
        double x = 0;
        double y = 0;
        double startX = 0;
        double startY = 0;
        // Only C, S, Q and T set this point; S and T reflect whatever value it was last given.
        double ctrlX = 0;
        double ctrlY = 0;
        int i = 0;
        while (i < tokens.size()) {
            String token = tokens.get(i);
            // A number token where a letter could stand repeats the current command, so "L 10 10
            // 20 20" draws two lines.
            if (Character.isLetter(token.charAt(0)) && token.length() == 1) {
                command = token.charAt(0);
                i++;
                if (command == 'Z' || command == 'z') {
                    path.closePath();
                    // Closing moves the current point back to the start of the subpath, so
                    // relative commands after it start there.
                    x = startX;
                    y = startY;
                    continue;
                }
            }
            boolean rel = Character.isLowerCase(command);
            // The offset is taken before any argument is read, so every coordinate in one relative
            // set is measured from the same point.
            double ox = rel ? x : 0;
            double oy = rel ? y : 0;
            try {
                switch (Character.toUpperCase(command)) {
                    case 'M':
                        x = ox + Double.parseDouble(tokens.get(i++));
                        y = oy + Double.parseDouble(tokens.get(i++));
                        path.moveTo(x, y);
                        startX = x;
                        startY = y;
                        // Further pairs after a moveto are linetos, so "M0 0 10 10" moves to (0,0)
                        // and draws to (10,10).
                        command = rel ? 'l' : 'L';
                        break;
                    case 'L':
                        x = ox + Double.parseDouble(tokens.get(i++));
                        y = oy + Double.parseDouble(tokens.get(i++));
                        path.lineTo(x, y);
                        break;
                    case 'H':
                        x = ox + Double.parseDouble(tokens.get(i++));
                        path.lineTo(x, y);
                        break;
                    case 'V':
                        y = oy + Double.parseDouble(tokens.get(i++));
                        path.lineTo(x, y);
                        break;
                    case 'C':
                        double c1x = ox + Double.parseDouble(tokens.get(i++));
                        double c1y = oy + Double.parseDouble(tokens.get(i++));
                        ctrlX = ox + Double.parseDouble(tokens.get(i++));
                        ctrlY = oy + Double.parseDouble(tokens.get(i++));
                        x = ox + Double.parseDouble(tokens.get(i++));
                        y = oy + Double.parseDouble(tokens.get(i++));
                        path.curveTo(c1x, c1y, ctrlX, ctrlY, x, y);
                        break;
                    case 'S':
                        // Reflects the last control point through the current point: current
                        // (10,10) with last control (5,5) gives a first control point of (15,15).
                        double s1x = 2 * x - ctrlX;
                        double s1y = 2 * y - ctrlY;
                        ctrlX = ox + Double.parseDouble(tokens.get(i++));
                        ctrlY = oy + Double.parseDouble(tokens.get(i++));
                        x = ox + Double.parseDouble(tokens.get(i++));
                        y = oy + Double.parseDouble(tokens.get(i++));
                        path.curveTo(s1x, s1y, ctrlX, ctrlY, x, y);
                        break;
                    case 'Q':
                        ctrlX = ox + Double.parseDouble(tokens.get(i++));
                        ctrlY = oy + Double.parseDouble(tokens.get(i++));
                        x = ox + Double.parseDouble(tokens.get(i++));
                        y = oy + Double.parseDouble(tokens.get(i++));
                        path.quadTo(ctrlX, ctrlY, x, y);
                        break;
                    case 'T':
                        // The reflected point is stored, so a run of T commands keeps reflecting
                        // the previous one.
                        ctrlX = 2 * x - ctrlX;
                        ctrlY = 2 * y - ctrlY;
                        x = ox + Double.parseDouble(tokens.get(i++));
                        y = oy + Double.parseDouble(tokens.get(i++));
                        path.quadTo(ctrlX, ctrlY, x, y);
                        break;
                    case 'A':
                        // the two flags are a digit each and may be written without a space, also before the point
                        for (int f = i + 3; f < i + 5 && f < tokens.size(); f++) {
                            if (tokens.get(f).length() > 1) {
                                tokens.add(f + 1, tokens.get(f).substring(1));
                                tokens.set(f, tokens.get(f).substring(0, 1));
                            }
                        }
                        // Radius signs are dropped.
                        double rx = Math.abs(Double.parseDouble(tokens.get(i++)));
                        double ry = Math.abs(Double.parseDouble(tokens.get(i++)));
                        double rotation = Double.parseDouble(tokens.get(i++));
                        boolean largeArc = Double.parseDouble(tokens.get(i++)) != 0;
                        boolean sweep = Double.parseDouble(tokens.get(i++)) != 0;
                        // The start point is saved here because x and y are overwritten with the
                        // end point next.
                        double x0 = x;
                        double y0 = y;
                        x = ox + Double.parseDouble(tokens.get(i++));
                        y = oy + Double.parseDouble(tokens.get(i++));
                        arcTo(path, x0, y0, rx, ry, rotation, largeArc, sweep, x, y);
                        break;
                    // Only reached after Z, when the command is still Z and a number follows it;
                    // that number is skipped.
                    default:
                        i++;
                        break;
                }
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                break;
            }
        }
        return path;
    }

    /**
     * Appends the arc of a path's arc command from (x1, y1) to (x2, y2): the part of the ellipse of the radii, turned by
     * the rotation in degrees, through both points that the flags choose.
     */
    private static void arcTo(Path2D path, double x1, double y1, double rx, double ry, double rotation,
                              boolean largeArc, boolean sweep, double x2, double y2) {
        // Identical end points add nothing to the path.
        if (x1 == x2 && y1 == y2) {
            return;
        }
        // A zero radius turns the arc into a straight line.
        if (rx == 0 || ry == 0) {
            path.lineTo(x2, y2);
            return;
        }
        double cos = Math.cos(Math.toRadians(rotation));
        double sin = Math.sin(Math.toRadians(rotation));
        // the start point on the ellipse's axes, from the middle of the two points
        double px = (cos * (x1 - x2) + sin * (y1 - y2)) / 2;
        double py = (-sin * (x1 - x2) + cos * (y1 - y2)) / 2;
        // radii too small to join the points grow until they just do
        double lambda = px * px / (rx * rx) + py * py / (ry * ry);
        if (lambda > 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }
        // Math.max absorbs a slightly negative value left by rounding after the growth above; the
        // sign puts the centre on the side the flags select.
        double k = Math.sqrt(Math.max(0, (rx * rx * ry * ry - rx * rx * py * py - ry * ry * px * px)
                / (rx * rx * py * py + ry * ry * px * px))) * (largeArc == sweep ? -1 : 1);
        double cx = k * rx * py / ry;
        double cy = -k * ry * px / rx;
        // Angles are taken on the unit circle, after dividing by the radii; from (10,50) to
        // (90,50) with radii 40 the centre is the midpoint, start is pi, and the raw extent -pi
        // becomes +pi when sweep is set, passing through (50,10).
        double start = Math.atan2((py - cy) / ry, (px - cx) / rx);
        double extent = Math.atan2((-py - cy) / ry, (-px - cx) / rx) - start;
        if (sweep && extent < 0) {
            extent += 2 * Math.PI;
        } else if (!sweep && extent > 0) {
            extent -= 2 * Math.PI;
        }
        // Arc2D turns its angles the other way, counter-clockwise on the screen
        AffineTransform toPath = new AffineTransform(cos, sin, -sin, cos, (x1 + x2) / 2, (y1 + y2) / 2);
        path.append(toPath.createTransformedShape(new Arc2D.Double(cx - rx, cy - ry, 2 * rx, 2 * ry,
                -Math.toDegrees(start), -Math.toDegrees(extent), Arc2D.OPEN)), true);
    }

    private static void paint(Graphics2D g, Shape shape, Map<String, String> style, boolean fill) {
        // Group opacity multiplies into both colours; fill-opacity and stroke-opacity apply only
        // to their own colour, so 0.5 and 0.5 give alpha 0.25, which rounds from 63.75 to 64.
        float opacity = (float) (parse(style.get("opacity"), 1));
        Color fillColor = color(style.get("fill"), opacity * (float) parse(style.get("fill-opacity"), 1));
        // The fill is painted first so the stroke lies on top of it.
        if (fill && fillColor != null) {
            g.setColor(fillColor);
            g.fill(shape);
        }
        Color strokeColor = color(style.get("stroke"), opacity * (float) parse(style.get("stroke-opacity"), 1));
        if (strokeColor != null) {
            g.setColor(strokeColor);
            // The stroke width is in user units, so it is scaled by the current transform along
            // with the shape.
            g.setStroke(new BasicStroke((float) parse(style.get("stroke-width"), 1)));
            g.draw(shape);
        }
    }

    private static void drawText(Graphics2D g, Element e, Map<String, String> style) {
        // Text of nested children is included and runs of whitespace shrink to one blank; their
        // own positions are not used.
        String text = e.getTextContent() == null ? "" : e.getTextContent().trim().replaceAll("\\s+", " ");
        if (text.isEmpty()) {
            return;
        }
        // The first number in the value is used, so "12px" gives 12; the default is 16.
        float size = (float) parse(style.get("font-size"), 16);
        int weight = "bold".equals(style.get("font-weight")) ? Font.BOLD : Font.PLAIN;
        // Only the first family in the list is used, with its quotes removed.
        String family = style.getOrDefault("font-family", "SansSerif").split(",")[0].replace("'", "").replace("\"", "").trim();
        // deriveFont applies a fractional size, which the Font constructor cannot take because its
        // size is an int.
        g.setFont(new Font(family, weight, 1).deriveFont(size));
        // Text is painted with the fill and opacity only; fill-opacity and stroke are not read.
        Color color = color(style.get("fill"), (float) parse(style.get("opacity"), 1));
        if (color == null) {
            return;
        }
        double x = number(e, "x");
        String anchor = style.get("text-anchor");
        // The width is measured with the font just set; with a width of 40 and x = 100, middle
        // starts the text at 80 and end starts it at 60.
        double textWidth = g.getFontMetrics().stringWidth(text);
        if ("middle".equals(anchor)) {
            x -= textWidth / 2;
        } else if ("end".equals(anchor)) {
            x -= textWidth;
        }
        g.setColor(color);
        // y is the baseline of the text.
        g.drawString(text, (float) x, (float) number(e, "y"));
    }

    private static Map<String, String> style(Element e, Map<String, String> parent) {
        Map<String, String> style = new HashMap<>(parent);
        // Opacity and display are not copied from the parent; opacity is multiplied back in below.
        style.remove("opacity");
        style.remove("display");
        for (String name : new String[] {"fill", "stroke", "stroke-width", "opacity", "fill-opacity", "stroke-opacity",
            "font-size", "font-family", "font-weight", "text-anchor", "display"}) {
            if (e.hasAttribute(name)) {
                style.put(name, e.getAttribute(name).trim());
            }
        }
        // The style attribute is read after the presentation attributes, so it overrides them, and
        // it can set any property; an empty attribute yields one empty part, which the colon check
        // skips.
        for (String declaration : e.getAttribute("style").split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                style.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
            }
        }
        // The parent's value is already the product of all its ancestors, so 0.5 above and 0.5
        // here stores 0.25, the value paint then uses.
        if (parent.containsKey("opacity") && style.containsKey("opacity")) {
            style.put("opacity", String.valueOf(parse(parent.get("opacity"), 1) * parse(style.get("opacity"), 1)));
        } else if (parent.containsKey("opacity")) {
            style.put("opacity", parent.get("opacity"));
        }
        return style;
    }

    private static AffineTransform transform(String value) {
        AffineTransform result = new AffineTransform();
        Matcher m = TRANSFORM.matcher(value == null ? "" : value);
        // Each function is concatenated in turn, so the rightmost one acts on points first;
        // "translate(10,0) scale(2)" maps (1,0) to (12,0).
        while (m.find()) {
            double[] a = numbers(m.group(2));
            switch (m.group(1)) {
                case "translate":
                    result.translate(a.length > 0 ? a[0] : 0, a.length > 1 ? a[1] : 0);
                    break;
                case "scale":
                    // A single argument scales both axes by the same amount.
                    result.scale(a.length > 0 ? a[0] : 1, a.length > 1 ? a[1] : (a.length > 0 ? a[0] : 1));
                    break;
                case "rotate":
                    // With three or more arguments the rotation turns about (a[1], a[2]); two
                    // arguments leave the transform unchanged.
                    if (a.length >= 3) {
                        result.rotate(Math.toRadians(a[0]), a[1], a[2]);
                    } else if (a.length == 1) {
                        result.rotate(Math.toRadians(a[0]));
                    }
                    break;
                case "matrix":
                    if (a.length == 6) {
                        // AffineTransform reads the six values in the same order as
                        // matrix(a,b,c,d,e,f).
                        result.concatenate(new AffineTransform(a));
                    }
                    break;
                // Any other function name leaves the transform unchanged.
                default:
                    break;
            }
        }
        return result;
    }

    private static Color color(String value, float alpha) {
        // Null means that nothing is painted; paint and drawText skip a null colour.
        if (value == null || value.isEmpty() || "none".equals(value)) {
            return null;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        Color base = null;
        // Each digit is doubled, so "#f80" becomes ff, 88 and 00.
        if (v.startsWith("#") && v.length() == 4) {
            base = new Color(Integer.parseInt("" + v.charAt(1) + v.charAt(1), 16),
                    Integer.parseInt("" + v.charAt(2) + v.charAt(2), 16), Integer.parseInt("" + v.charAt(3) + v.charAt(3), 16));
        } else if (v.startsWith("#") && v.length() == 7) {
            base = new Color(Integer.parseInt(v.substring(1), 16));
        } else if (v.startsWith("rgb")) {
            // Only the first three numbers are used, so an rgba alpha is ignored.
            double[] c = numbers(v);
            if (c.length >= 3) {
                base = new Color(clamp(c[0]), clamp(c[1]), clamp(c[2]));
            }
        } else {
            base = NAMED_COLORS.get(v);
        }
        if (base == null) {
            // An unrecognised value is drawn black.
            base = Color.BLACK;
        }
        // The alpha is limited to 0 to 1 and multiplied by the base alpha, so transparent stays 0
        // whatever opacity applies.
        int a = Math.round(Math.max(0, Math.min(1, alpha)) * base.getAlpha());
        return new Color(base.getRed(), base.getGreen(), base.getBlue(), a);
    }

    private static int clamp(double value) {
        // 300 becomes 255 and -5 becomes 0; fractions are cut off.
        return (int) Math.max(0, Math.min(255, value));
    }

    private static double number(Element e, String attribute) {
        return length(e.getAttribute(attribute), 0);
    }

    private static double length(String value, double fallback) {
        // Percentages give the fallback because there is no reference size for them here.
        if (value == null || value.trim().isEmpty() || value.trim().endsWith("%")) {
            return fallback;
        }
        Matcher m = NUMBER.matcher(value);
        // Units are dropped by taking the first number, so "10px" gives 10 and "abc" gives the
        // fallback.
        return m.find() ? Double.parseDouble(m.group()) : fallback;
    }

    private static double parse(String value, double fallback) {
        return length(value, fallback);
    }

    /**
     * Reads every number in any text, so "10,20 30" gives [10, 20, 30]; null gives an empty array.
     */
    private static double[] numbers(String value) {
        if (value == null) {
            return new double[0];
        }
        Matcher m = NUMBER.matcher(value);
        List<Double> list = new ArrayList<>();
        while (m.find()) {
            list.add(Double.parseDouble(m.group()));
        }
        return list.stream().mapToDouble(Double::doubleValue).toArray();
    }
}
