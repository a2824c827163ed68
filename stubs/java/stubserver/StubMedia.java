/*
 * Stand-in for the app's back end, media part: the CDN's placeholder pictures (one colour and
 * label per item), the render server's text images (posted text drawn with the posted font,
 * fill, texture, shadow, stroke, alignment and gloss), generated soundtracks (WAV tones) and the
 * videos, which Debian's ffmpeg program makes from a background picture and the text image.
 */
package stubserver;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

final class StubMedia {

    /**
     * Fonts already read from their files, keyed by the data set's effid; it is only touched
     * inside the static synchronized font method, so the class lock guards it.
     */
    private static final Map<String, Font> fontCache = new HashMap<>();

    /** A server-side video job: status file "processing", then "done", "error..." or "cancelled". */
    static class Job extends Thread {
        final String prefix;
        final File picture, output, status;
        final Map<String, String> style, params;
        /**
         * Guarded by this job's monitor: cancel, isCancelled and finish are synchronized, so once
         * cancel has run, finish writes nothing and the status file keeps "cancelled" whatever the
         * encode did.
         */
        private boolean cancelled;
        /**
         * Set by makeVideo on the job thread and read by cancel on another, hence volatile; a
         * cancel that comes before ffmpeg starts finds null and kills nothing, yet the status
         * still ends as cancelled.
         */
        volatile Process process;

        Job(String prefix, File picture, Map<String, String> style, Map<String, String> params, File output) {
            super("stubserver-job-" + prefix);
            // A daemon thread, so a job still running does not keep the JVM from exiting.
            setDaemon(true);
            this.prefix = prefix;
            this.picture = picture;
            this.style = style;
            // Copied, so the caller changing its map afterwards does not change what this job
            // encodes.
            this.params = new HashMap<>(params);
            this.output = output;
            this.status = new File(output.getParentFile(), "1_" + prefix + ".status");
            // Written in the constructor, so the status file says "processing" before the thread
            // is even started.
            StubServer.writeAtomically(status, "processing");
        }

        synchronized void cancel() {
            cancelled = true;
            Process p = process;
            // Ends ffmpeg at once; makeVideo's waitFor then returns and the killed process does
            // not count as a success.
            if (p != null) p.destroyForcibly();
            StubServer.writeAtomically(status, "cancelled");
        }

        synchronized boolean isCancelled() {
            return cancelled;
        }

        private synchronized void finish(boolean ok) {
            if (!cancelled) StubServer.writeAtomically(status, ok ? "done" : "error: the video could not be made");
        }

        @Override
        public void run() {
            boolean ok = false;
            try {
                // HD gives a 1280-wide frame and 96-point text, otherwise 640 wide and 64-point
                // text.
                boolean hd = "yes".equals(params.get("video[hd]"));
                // ImageIO.read returns null for a picture it cannot read; scaling it then throws,
                // and the catch below turns that into an error status.
                BufferedImage frame = scaleEven(ImageIO.read(picture), hd ? 1280 : 640);
                File dir = new File(output.getParentFile(), "job_" + prefix);
                dir.mkdirs();
                File background = new File(dir, "background.png");
                ImageIO.write(frame, "png", background);
                File text = null;
                // A text image is made only when the markup has visible characters; otherwise the
                // video shows the background alone.
                if (!plainText(style.get("text")).trim().isEmpty()) {
                    text = new File(dir, "text.png");
                    BufferedImage image = renderText(style, hd ? 96f : 64f);
                    // The text must fit within 90% of the frame width and half its height; e.g. a
                    // 640 x 480 frame gives a 576 x 240 box.
                    ImageIO.write(fitInside(image, frame.getWidth() * 9 / 10, frame.getHeight() / 2), "png", text);
                }
                // String.valueOf turns a missing speed into "null", which falls through to the
                // 4-second default.
                String speed = String.valueOf(params.get("video[speed]"));
                int seconds = speed.equals("slow") ? 6 : speed.equals("fast") ? 3 : 4;
                File audio = null;
                String audioId = params.get("video[audio_id]");
                if (audioId != null && !audioId.isEmpty() && !audioId.equals("none")) {
                    audio = new File(dir, "audio.wav");
                    // The tone runs one second longer than the video; ffmpeg's -t then cuts the
                    // output at the video length.
                    Files.write(audio.toPath(), wav(notesOf(audioId), seconds + 1));
                }
                // Checked before ffmpeg starts, so a cancel that arrives while the pictures are
                // being drawn skips the encode.
                ok = !isCancelled() && makeVideo(background, text, motionOf(params), seconds, audio, output, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on success, failure and exception alike, so every job leaves its status file
            // with a final word.
            finish(ok);
        }
    }

    /** The text's way in: an animation id (video_id) or a direction; a plain fade-in otherwise. */
    private static String motionOf(Map<String, String> params) {
        // A non-empty video_id is passed on as it is; makeVideo treats any motion it does not know
        // as a fade-in.
        String id = params.getOrDefault("video_id", "");
        if (id.isEmpty()) {
            switch (params.getOrDefault("video[direction]", "")) {
                case "BottomUp": return "up";
                case "UpBottom": return "down";
                case "LeftRight": return "right";
                case "RightLeft": return "left";
                default: return "still";
            }
        }
        return id;
    }

    static boolean makeVideo(File background, File text, String motion, int seconds, File audio, File out, Job job) {
        // Input 0 is the background looped at 25 fps; the text image, if any, becomes input 1 and
        // the audio input 1 or 2.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error",
                "-loop", "1", "-framerate", "25", "-i", background.getPath()));
        if (text != null) cmd.addAll(Arrays.asList("-loop", "1", "-framerate", "25", "-i", text.getPath()));
        if (audio != null) cmd.addAll(Arrays.asList("-i", audio.getPath()));
        // Without text the graph only converts the background to yuv420p, the pixel format the
        // encoder is given.
        String graph = "[0:v]format=yuv420p[v]";
        if (text != null) {
            // The defaults keep the text centred in the frame for the whole clip.
            String x = "(W-w)/2", y = "(H-h)/2", fade = "";
            switch (motion) {
                // y runs from H at t=0 to -h at t=seconds, so the text crosses the frame upwards;
                // e.g. H=360, h=100, 4 s gives y=130 at t=2.
                case "up": y = "H-(H+h)*t/" + seconds; break;
                // The mirror of "up": y goes from -h to H, so the text enters at the top and
                // leaves at the bottom.
                case "down": y = "-h+(H+h)*t/" + seconds; break;
                case "left": x = "W-(W+w)*t/" + seconds; break;
                case "right": x = "-w+(W+w)*t/" + seconds; break;
                case "still": break;
                // Any other motion fades the text's alpha in over the first second while it stays
                // centred.
                default: fade = ",fade=t=in:st=0:d=1:alpha=1";
            }
            graph = "[1:v]format=rgba" + fade + "[t];[0:v][t]overlay=x=" + x + ":y=" + y + ",format=yuv420p[v]";
        }
        cmd.addAll(Arrays.asList("-filter_complex", graph, "-map", "[v]"));
        // The audio stream's input index shifts by one when a text image was added as input 1.
        if (audio != null) cmd.addAll(Arrays.asList("-map", (text != null ? "2" : "1") + ":a", "-c:a", "aac"));
        // -t cuts the looped inputs to the clip length; output is 25 fps mpeg4 at fixed quality 5.
        cmd.addAll(Arrays.asList("-t", Integer.toString(seconds), "-r", "25", "-c:v", "mpeg4", "-q:v", "5", out.getPath()));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(new File(out.getParentFile(), out.getName() + ".log")).start();
            // Published before waiting so that Job.cancel can kill the running process.
            if (job != null) job.process = p;
            // After the 120-second limit the process is killed; if it has not exited yet,
            // exitValue throws IllegalThreadStateException, caught below as a failure.
            if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
            // Success needs both exit code 0 and a non-empty output file.
            return p.exitValue() == 0 && out.length() > 0;
        } catch (IOException | IllegalThreadStateException e) {
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** CDN videos: animation previews and video creations, made once and kept. */
    static synchronized File previewVideo(String dir, String name) {
        // The file name is the cache key, so each preview is encoded once; the method is
        // synchronized on the class, so two requests do not encode one file at the same time.
        File out = new File(StubServer.cacheDir, dir + "_" + name + ".mp4");
        if (out.isFile()) return out;
        // Size prefixes are stripped so the key matches the data set's ids; e.g. "md_12" becomes
        // "12".
        String key = name.replaceFirst("^(text_|md_|lg_|orig_)", "");
        try {
            File background = new File(StubServer.cacheDir, dir + "_" + name + "_bg.png");
            // A title of null makes placeholder draw stripes only, leaving the words to the text
            // layer.
            ImageIO.write(placeholder(key, null, 320, 240, false), "png", background);
            File text = new File(StubServer.cacheDir, dir + "_" + name + "_text.png");
            Map<String, String> style = new HashMap<>();
            style.put("text", titleOf(dir, key));
            style.put("strokewidth", "2");
            ImageIO.write(fitInside(renderText(style, 40f), 300, 120), "png", text);
            // Creations fade in; animation previews pass their id as the motion, which makeVideo
            // turns into a fade unless it is up, down, left, right or still.
            String motion = dir.equals("feature") ? "fade" : key;
            // Null when ffmpeg fails or writes nothing.
            return makeVideo(background, text, motion, 3, null, out, null) ? out : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ------------------------------------------------------------------ pictures

    /** The picture a CDN path names: size from its prefix (md_, lg_, tt), "_locked" marks it. */
    static BufferedImage cdnImage(String dir, String name) {
        // The "_locked" suffix is removed before the size prefix is read; e.g. "md_7_locked" gives
        // a locked 200 x 200 picture for key "7".
        boolean locked = name.endsWith("_locked");
        String key = locked ? name.substring(0, name.length() - "_locked".length()) : name;
        // 400 x 300 unless a prefix or the directory says otherwise.
        int w = 400, h = 300;
        if (key.startsWith("md_")) {
            w = h = 200;
            key = key.substring(3);
        } else if (key.startsWith("lg_")) {
            w = h = 480;
            key = key.substring(3);
        } else if (key.startsWith("tt")) {
            w = 320;
            h = 240;
            key = key.substring(2);
        } else if (key.startsWith("text_")) {
            key = key.substring(5);
        } else if (dir.equals("photoscripter") || dir.equals("feature")) {
            w = 800;
            h = 600;
        }
        // Font and preset previews ignore the size and lock worked out above and draw at their own
        // fixed sizes.
        if (dir.equals("font_previews")) return fontPreview(key);
        if (dir.equals("dornetec_presets_previews")) return presetPreview(key);
        return placeholder(key, titleOf(dir, key), w, h, locked);
    }

    private static String titleOf(String dir, String key) {
        List<Map<String, String>> rows;
        String column = "effid";
        // The directory picks the table and the id column; any directory not named here falls back
        // to the effects table.
        if (dir.startsWith("pa_previews") || dir.startsWith("openglanim")) {
            rows = StubServer.animations;
        } else if (dir.equals("feature")) {
            rows = StubServer.creations;
            column = "id";
        } else if (dir.equals("app_icons")) {
            rows = StubServer.otherApps;
            column = "app";
        } else {
            rows = StubServer.effects;
        }
        // For app icons the "app" value is the key itself, so placeholder, which skips a title
        // equal to the key, shows only the key; an unknown key also returns itself.
        for (Map<String, String> row : rows) if (row.get(column).equals(key)) return row.get(column.equals("app") ? "app" : "title");
        return key;
    }

    static Color colorOf(String key) {
        double hue;
        try {
            // Numeric ids keep the fraction of id times the constant as hue, so neighbouring ids
            // land far apart: 1 gives 0.618, 2 gives 0.236, 3 gives 0.854.
            hue = (Long.parseLong(key) * 0.618033988749895) % 1.0;
        } catch (NumberFormatException e) {
            // Other keys use the low 16 bits of their hash, giving a hue in [0, 1).
            hue = (key.hashCode() & 0xffff) / 65536.0;
        }
        // Saturation and brightness are fixed, so items differ by hue only.
        return Color.getHSBColor((float) hue, 0.55f, 0.85f);
    }

    /** One solid colour per item with light stripes, its id large and its title small. */
    static BufferedImage placeholder(String key, String title, int w, int h, boolean locked) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(image);
        Color color = colorOf(key);
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(color.brighter());
        // For 400 x 300 the stripes are 10 px wide and 50 px apart; at least 2 px wide and 8 px
        // apart on small pictures.
        g.setStroke(new BasicStroke(Math.max(2, w / 40f)));
        // Each stripe runs at 45 degrees from (i, h) to (i + h, 0); starting at i = -h lets the
        // first stripes cover the left corner too.
        for (int i = -h; i < w; i += Math.max(8, w / 8)) g.drawLine(i, h, i + h, 0);
        if (title != null) {
            // Weighted brightness picks the text colour; yellow (255, 255, 0) scores 225, above
            // 150, so its text is black.
            boolean light = (color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000 > 150;
            g.setColor(light ? Color.BLACK : Color.WHITE);
            // The key is drawn large (a third of the height) at 45% down, the title small (a
            // ninth) at 68%.
            drawCentered(g, key, w, h * 0.45f, h / 3f);
            if (!title.equals(key)) drawCentered(g, title, w, h * 0.68f, h / 9f);
        }
        if (locked) {
            // A translucent black band over the bottom quarter carries the LOCKED label.
            g.setColor(new Color(0, 0, 0, 140));
            g.fillRect(0, h * 3 / 4, w, h / 4);
            g.setColor(Color.WHITE);
            drawCentered(g, "LOCKED", w, h * 0.92f, h / 9f);
        }
        g.dispose();
        return image;
    }

    private static void drawCentered(Graphics2D g, String text, int w, float baseline, float size) {
        // An empty id makes font fall back to the data set's first font.
        Font f = font("").deriveFont(size);
        while (g.getFontMetrics(f).stringWidth(text) > w * 0.9 && f.getSize2D() > 6) f = f.deriveFont(f.getSize2D() * 0.9f);
        g.setFont(f);
        g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2f, baseline);
    }

    private static BufferedImage fontPreview(String id) {
        String title = id;
        // An unknown id keeps the id as the shown text; font then falls back to the first font.
        for (Map<String, String> f : StubServer.fonts) if (f.get("effid").equals(id)) title = f.get("title");
        BufferedImage image = new BufferedImage(360, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(image);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 360, 90);
        g.setColor(Color.BLACK);
        Font f = font(id).deriveFont(48f);
        while (g.getFontMetrics(f).stringWidth(title) > 340) f = f.deriveFont(f.getSize2D() * 0.9f);
        g.setFont(f);
        g.drawString(title, (360 - g.getFontMetrics().stringWidth(title)) / 2f, 62);
        g.dispose();
        return image;
    }

    /** A preset's preview is its title drawn in the preset's own style. */
    private static BufferedImage presetPreview(String id) {
        Map<String, String> preset = null;
        // An unknown preset leaves only the grey background.
        for (Map<String, String> p : StubServer.presets) if (p.get("id").equals(id)) preset = p;
        BufferedImage image = new BufferedImage(360, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(image);
        g.setColor(new Color(0x9AA5B1));
        g.fillRect(0, 0, 360, 120);
        if (preset != null) {
            Map<String, String> style = new HashMap<>();
            style.put("text", preset.get("title"));
            style.put("font", preset.get("font_id"));
            style.put("color", preset.get("color1"));
            // The colour mode adds a second colour or a texture; plain colour uses color1 alone.
            if (preset.get("color").equals("gradient")) style.put("color2", preset.get("color2"));
            if (preset.get("color").equals("texture")) style.put("texture", preset.get("texture_id"));
            if (preset.get("stroke").equals("true")) {
                style.put("strokewidth", preset.get("stroke_width"));
                style.put("strokecolor", preset.get("stroke_color"));
            }
            style.put("shadow", preset.get("shadow"));
            style.put("shadow_size", preset.get("shadow_size"));
            style.put("shadow_color", preset.get("shadow_color"));
            // The data set says "true", while renderText only checks for "yes".
            style.put("glossy", preset.get("glossy").equals("true") ? "yes" : "no");
            BufferedImage text = fitInside(renderText(style, 64f), 340, 110);
            g.drawImage(text, (360 - text.getWidth()) / 2, (120 - text.getHeight()) / 2, null);
        }
        g.dispose();
        return image;
    }

    /** The render server's text image: transparent PNG of the text in the given style. */
    static BufferedImage renderText(Map<String, String> style, float size) {
        String text = plainText(style.get("text"));
        Font font = font(style.getOrDefault("font", "")).deriveFont(size);
        FontRenderContext frc = new FontRenderContext(null, true, true);
        // One TextLayout per line; an empty line becomes a space, since TextLayout rejects empty
        // strings, so blank lines still take their height.
        String[] lines = text.split("\n");
        List<TextLayout> layouts = new ArrayList<>();
        // Width starts at 1, so the image is never zero pixels wide.
        float width = 1, height = 0;
        for (String line : lines) {
            TextLayout layout = new TextLayout(line.isEmpty() ? " " : line, font, frc);
            layouts.add(layout);
            width = Math.max(width, layout.getAdvance());
            height += layout.getAscent() + layout.getDescent() + layout.getLeading();
        }
        // The stroke scales with size in whole steps: strokewidth 2 gives 4 px at 96 points, 2 px
        // at 64 or 40 points, and 0 below 24 points.
        int stroke = parseInt(style.get("strokewidth")) * Math.round(size / 48f);
        String shadow = style.getOrDefault("shadow", "none");
        String shadowSize = style.getOrDefault("shadow_size", "normal");
        // Shadow offsets of 3, 6 and 10 px are set for 96 points and scale with size; e.g. normal
        // at 64 points gives 4 px.
        int offset = shadow.equals("none") ? 0 : Math.round((shadowSize.equals("small") ? 3 : shadowSize.equals("large") ? 10 : 6) * size / 96f);
        // The border leaves room for the stroke, the shadow shift and its blur spread; stroke 2
        // and offset 4 give a 16 px margin.
        int margin = stroke + 2 * offset + 6;
        int w = (int) Math.ceil(width) + 2 * margin, h = (int) Math.ceil(height) + 2 * margin;
        String alignment = style.getOrDefault("alignment", "center");
        GeneralPath shape = new GeneralPath();
        float y = margin;
        for (TextLayout layout : layouts) {
            float free = width - layout.getAdvance();
            // Each line is aligned within the widest line, not within the whole image.
            float x = margin + (alignment.equals("left") ? 0 : alignment.equals("right") ? free : free / 2);
            // The outline is placed with its baseline one ascent below the line's top, so lines
            // stack without overlap.
            shape.append(layout.getOutline(AffineTransform.getTranslateInstance(x, y + layout.getAscent())), false);
            y += layout.getAscent() + layout.getDescent() + layout.getLeading();
        }
        // Twice as wide as asked because half the stroke falls inside the glyphs, where the fill
        // drawn afterwards covers it.
        BasicStroke outline = new BasicStroke(stroke * 2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        // The shadow is the same shape in the shadow colour shifted down and right by offset,
        // drawn first so the text lies on top.
        if (offset > 0) {
            BufferedImage shade = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D sg = graphics(shade);
            sg.setColor(color(style.get("shadow_color"), Color.BLACK));
            sg.translate(offset, offset);
            sg.fill(shape);
            if (stroke > 0) {
                sg.setStroke(outline);
                sg.draw(shape);
            }
            sg.dispose();
            // The blur radius equals the offset, which the margin already makes room for.
            g.drawImage(shadow.equals("blur") ? blur(shade, offset) : shade, 0, 0, null);
        }
        if (stroke > 0) {
            g.setColor(color(style.get("strokecolor"), Color.BLACK));
            g.setStroke(outline);
            g.draw(shape);
        }
        Paint fill = color(style.get("color"), Color.WHITE);
        // A texture wins over a gradient; the tile is the texture id's placeholder colour at 64 x
        // 64.
        if (style.get("texture") != null && !style.get("texture").isEmpty()) {
            fill = new TexturePaint(placeholder(style.get("texture"), null, 64, 64, false), new Rectangle(0, 0, 64, 64));
        } else if (style.get("color2") != null) {
            // The gradient runs from top to bottom between the margins, color to color2.
            fill = new GradientPaint(0, margin, (Color) fill, 0, h - margin, color(style.get("color2"), Color.BLACK));
        }
        g.setPaint(fill);
        g.fill(shape);
        // Gloss paints white fading to clear over the top half of the text; the clip and SrcAtop
        // keep it on glyph pixels only.
        if ("yes".equals(style.get("glossy"))) {
            Rectangle bounds = shape.getBounds();
            g.setClip(shape);
            g.setComposite(AlphaComposite.SrcAtop);
            g.setPaint(new GradientPaint(0, bounds.y, new Color(255, 255, 255, 190), 0, bounds.y + bounds.height / 2f, new Color(255, 255, 255, 0)));
            g.fill(new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height / 2 + 1));
        }
        g.dispose();
        return image;
    }

    /** The markup's plain text: tags dropped, entities read, line breaks kept. */
    static String plainText(String markup) {
        if (markup == null) return "";
        // Breaks become newlines before tags are stripped, and &amp; is read last, so "&amp;lt;"
        // ends as "&lt;" and not "<".
        return markup.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    private static BufferedImage blur(BufferedImage image, int radius) {
        // A box blur of 2r+1 equal weights, done as a horizontal and then a vertical pass.
        int size = radius * 2 + 1;
        float[] weights = new float[size];
        Arrays.fill(weights, 1f / size);
        // EDGE_NO_OP copies the outer r pixels unblurred.
        BufferedImage horizontal = new ConvolveOp(new Kernel(size, 1, weights), ConvolveOp.EDGE_NO_OP, null).filter(image, null);
        return new ConvolveOp(new Kernel(1, size, weights), ConvolveOp.EDGE_NO_OP, null).filter(horizontal, null);
    }

    /** A font of the data set by id (its file and style); the first one for an unknown id. */
    static synchronized Font font(String id) {
        // The first row is the fallback; when several rows match, the last one wins.
        Map<String, String> row = StubServer.fonts.get(0);
        for (Map<String, String> f : StubServer.fonts) if (f.get("effid").equals(id)) row = f;
        // Cached under the row's effid, so all unknown ids share the first font's entry.
        Font font = fontCache.get(row.get("effid"));
        if (font == null) {
            try {
                font = Font.createFont(Font.TRUETYPE_FONT, new File(StubServer.dataDir, "fonts/" + row.get("_file")));
            } catch (Exception e) {
                // A missing or unreadable font file stops rendering with an unchecked exception.
                throw new IllegalStateException("font file " + row.get("_file"), e);
            }
            String style = row.get("_style");
            // Bold and italic come from the row's "_style"; the base size 12 is replaced by
            // callers through deriveFont.
            font = font.deriveFont((style.contains("bold") ? Font.BOLD : 0) | (style.contains("italic") ? Font.ITALIC : 0), 12f);
            fontCache.put(row.get("effid"), font);
        }
        return font;
    }

    private static Color color(String hex, Color fallback) {
        // Only 6 or 8 hex digits count; anything else, null included, gives the fallback.
        if (hex == null || !hex.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) return fallback;
        // parseLong, because 8 digits can exceed int; the cast keeps the low 32 bits.
        long value = Long.parseLong(hex, 16);
        // Eight digits are read with alpha first, so "80000000" is half-transparent black.
        return hex.length() == 8 ? new Color((int) value, true) : new Color((int) value);
    }

    private static int parseInt(String s) {
        try {
            // Null, non-numbers and negatives all give 0.
            return s == null ? 0 : Math.max(0, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Graphics2D graphics(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        return g;
    }

    static BufferedImage scaled(BufferedImage image, int w, int h) {
        // At least 1 x 1, keeping an alpha channel only if the source has one.
        BufferedImage out = new BufferedImage(Math.max(1, w), Math.max(1, h),
                image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(out);
        g.drawImage(image, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    /** Scaled down (never up) to fit max x max. */
    static BufferedImage fit(BufferedImage image, int max) {
        return fitInside(image, max, max);
    }

    static BufferedImage fitInside(BufferedImage image, int maxW, int maxH) {
        // The factor is capped at 1, so images are never enlarged; 800 x 200 into 576 x 180 gives
        // 0.72, so 576 x 144.
        double f = Math.min(1.0, Math.min(maxW / (double) image.getWidth(), maxH / (double) image.getHeight()));
        // An image that already fits is returned itself, not copied.
        return f == 1.0 ? image : scaled(image, (int) (image.getWidth() * f), (int) (image.getHeight() * f));
    }

    /** The given width with the height that keeps the aspect, both even (the video encoder needs that). */
    static BufferedImage scaleEven(BufferedImage image, int width) {
        // e.g. 1000 x 750 scaled to width 640 gives height 480.
        int height = (int) Math.round(image.getHeight() * (double) width / image.getWidth());
        // Clearing the low bit makes the height even, at least 2; rgb first flattens any
        // transparency onto white.
        return scaled(rgb(image), width, Math.max(2, height & ~1));
    }

    /** Opaque copy on white, as JPEG needs. */
    static BufferedImage rgb(BufferedImage image) {
        // TYPE_INT_RGB images are returned as they are; every other type, even an opaque one, is
        // redrawn.
        if (image.getType() == BufferedImage.TYPE_INT_RGB) return image;
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }

    // ------------------------------------------------------------------ sound

    /** An audio's tune from the data set, or three notes derived from an unknown id. */
    static String notesOf(String id) {
        // A tune from the data set wins over the derived one.
        for (Map<String, String> a : StubServer.audios) if (a.get("effid").equals(id)) return a.get("_notes");
        // The mask keeps the hash non-negative before its base-12 digits are taken.
        int h = id.toLowerCase(Locale.US).hashCode() & 0x7fffffff;
        // Three semitone steps of 0 to 11; e.g. h = 1000 gives "4,11,6".
        return (h % 12) + "," + (h / 12 % 12) + "," + (h / 144 % 12);
    }

    /** 8 kHz 16-bit mono WAV playing the tune (semitones above A3) in 0.4 s notes. */
    static byte[] wav(String notes, double seconds) {
        // e.g. 5 seconds gives 40000 samples, 80000 data bytes and an 80044-byte file.
        int rate = 8000, samples = (int) (rate * seconds);
        String[] tune = notes.split(",");
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field: 36 header bytes plus the data.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // PCM format 1, one channel, 8000 Hz, 16000 bytes per second, 2-byte frames, 16 bits.
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        double noteLength = 0.4;
        for (int i = 0; i < samples; i++) {
            double t = i / (double) rate;
            // The note index advances every 0.4 s and wraps around the tune.
            int note = (int) (t / noteLength);
            // 220 Hz raised by the semitone count; e.g. 12 gives 440 Hz.
            double frequency = 220 * Math.pow(2, Integer.parseInt(tune[note % tune.length].trim()) / 12.0);
            double at = t - note * noteLength;
            // Each note rises to full level within 20 ms, then decays as e^(-3t).
            double envelope = Math.min(1, at * 50) * Math.exp(-3 * at);
            // 0.3 of full scale keeps the sum of sine and envelope well inside the 16-bit range.
            b.putShort((short) (0.3 * Short.MAX_VALUE * envelope * Math.sin(2 * Math.PI * frequency * t)));
        }
        return b.array();
    }
}
