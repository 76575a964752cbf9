// Stand-in for the SDK's native core (libwhiteboard_ffi): the plain rasterizers.
// SVG pages become a solid page; frames are drawn plainly, each shape in its own colour.
#include <algorithm>
#include <cmath>
#include <vector>

#include <zlib.h>

#include "common.hpp"

namespace {

uint32_t crc_of(const std::string &type, const std::string &data) {
    uLong crc = crc32(0L, reinterpret_cast<const Bytef *>(type.data()), type.size());
    return crc32(crc, reinterpret_cast<const Bytef *>(data.data()), data.size());
}

void put_u32(std::string &out, uint32_t v) {
    for (int shift = 24; shift >= 0; shift -= 8) out.push_back(static_cast<char>((v >> shift) & 0xff));
}

void put_chunk(std::string &out, const std::string &type, const std::string &data) {
    put_u32(out, static_cast<uint32_t>(data.size()));
    out += type;
    out += data;
    put_u32(out, crc_of(type, data));
}

struct Rgba {
    uint8_t r = 0, g = 0, b = 0, a = 255;
};

bool parse_color(const std::string &text, Rgba &out) {
    if (text.size() != 7 || text[0] != '#') return false;
    char *end = nullptr;
    unsigned long v = std::strtoul(text.c_str() + 1, &end, 16);
    if (end == nullptr || *end != '\0') return false;
    out.r = (v >> 16) & 0xff;
    out.g = (v >> 8) & 0xff;
    out.b = v & 0xff;
    return true;
}

struct Canvas {
    int w, h;
    uint8_t *px;
    double scale, ox, oy, dpr;

    // World point to pixel.
    double sx(double x) const { return (x * scale + ox) * dpr; }
    double sy(double y) const { return (y * scale + oy) * dpr; }

    void blend(int x, int y, const Rgba &c, double alpha) {
        if (x < 0 || y < 0 || x >= w || y >= h) return;
        uint8_t *p = px + (static_cast<size_t>(y) * w + x) * 4;
        double a = alpha * c.a / 255.0;
        // Premultiplied RGBA, as Android's ARGB_8888 bitmaps keep their pixels.
        p[0] = static_cast<uint8_t>(c.r * a + p[0] * (1 - a));
        p[1] = static_cast<uint8_t>(c.g * a + p[1] * (1 - a));
        p[2] = static_cast<uint8_t>(c.b * a + p[2] * (1 - a));
        p[3] = static_cast<uint8_t>(255 * a + p[3] * (1 - a));
    }

    void disc(double cx, double cy, double r, const Rgba &c, double alpha) {
        r = std::max(r, 0.75);
        for (int y = static_cast<int>(cy - r); y <= static_cast<int>(cy + r); ++y)
            for (int x = static_cast<int>(cx - r); x <= static_cast<int>(cx + r); ++x)
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) blend(x, y, c, alpha);
    }

    void segment(double x1, double y1, double x2, double y2, double r, const Rgba &c, double alpha) {
        double len = std::hypot(x2 - x1, y2 - y1);
        int steps = std::max(1, static_cast<int>(len / std::max(r * 0.5, 0.5)));
        for (int i = 0; i <= steps; ++i) {
            double t = static_cast<double>(i) / steps;
            disc(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, r, c, alpha);
        }
    }

    void fill_rect(double x1, double y1, double x2, double y2, const Rgba &c, double alpha) {
        for (int y = static_cast<int>(std::min(y1, y2)); y <= static_cast<int>(std::max(y1, y2)); ++y)
            for (int x = static_cast<int>(std::min(x1, x2)); x <= static_cast<int>(std::max(x1, x2)); ++x)
                blend(x, y, c, alpha);
    }
};

void draw_shape(Canvas &cv, const json &shape) {
    const std::string type = str_of(shape, "type");
    const json style = shape.value("style", json::object());
    Rgba color;
    parse_color(str_of(style, "color", "#1e1e1e"), color);
    double alpha = num_of(style, "opacity", 1.0);
    double r = std::max(0.5, num_of(style, "width", 2.0) * cv.scale * cv.dpr / 2.0);
    if (type == "path") {
        const json pts = shape.value("points", json::array());
        for (size_t i = 0; i < pts.size(); ++i) {
            const json &a = pts[i];
            const json &b = pts[i + 1 < pts.size() ? i + 1 : i];
            cv.segment(cv.sx(num_of(a, "x")), cv.sy(num_of(a, "y")), cv.sx(num_of(b, "x")), cv.sy(num_of(b, "y")), r, color, alpha);
        }
    } else if (type == "line") {
        const json s = shape.value("start", json::object()), e = shape.value("end", json::object());
        cv.segment(cv.sx(num_of(s, "x")), cv.sy(num_of(s, "y")), cv.sx(num_of(e, "x")), cv.sy(num_of(e, "y")), r, color, alpha);
    } else if (type == "rect" || type == "ellipse") {
        const json b = shape.value("bounds", json::object());
        const json stroke = style.value("stroke", json::object());
        parse_color(str_of(stroke, "color", "#1e1e1e"), color);
        r = std::max(0.5, num_of(stroke, "width", 2.0) * cv.scale * cv.dpr / 2.0);
        double x1 = cv.sx(num_of(b, "x")), y1 = cv.sy(num_of(b, "y"));
        double x2 = cv.sx(num_of(b, "x") + num_of(b, "width")), y2 = cv.sy(num_of(b, "y") + num_of(b, "height"));
        Rgba fill;
        bool filled = parse_color(str_of(style, "fill"), fill);
        if (type == "rect") {
            if (filled) cv.fill_rect(x1, y1, x2, y2, fill, 1.0);
            cv.segment(x1, y1, x2, y1, r, color, alpha);
            cv.segment(x2, y1, x2, y2, r, color, alpha);
            cv.segment(x2, y2, x1, y2, r, color, alpha);
            cv.segment(x1, y2, x1, y1, r, color, alpha);
        } else {
            double cx = (x1 + x2) / 2, cy = (y1 + y2) / 2, rx = std::fabs(x2 - x1) / 2, ry = std::fabs(y2 - y1) / 2;
            if (filled)
                for (int y = static_cast<int>(cy - ry); y <= static_cast<int>(cy + ry); ++y)
                    for (int x = static_cast<int>(cx - rx); x <= static_cast<int>(cx + rx); ++x)
                        if (rx > 0 && ry > 0 && std::pow((x - cx) / rx, 2) + std::pow((y - cy) / ry, 2) <= 1) cv.blend(x, y, fill, 1.0);
            const int steps = 96;
            for (int i = 0; i < steps; ++i) {
                double a1 = 2 * M_PI * i / steps, a2 = 2 * M_PI * (i + 1) / steps;
                cv.segment(cx + rx * std::cos(a1), cy + ry * std::sin(a1), cx + rx * std::cos(a2), cy + ry * std::sin(a2), r, color, alpha);
            }
        }
    } else if (type == "text") {
        // Text is drawn plainly as one bar per line in the text colour.
        const json pos = shape.value("position", json::object());
        double font = num_of(style, "font_size", 16.0);
        double lineHeight = num_of(style, "line_height", 1.0);
        std::string content = str_of(shape, "content");
        size_t start = 0;
        int line = 0;
        while (start <= content.size()) {
            size_t end = content.find('\n', start);
            if (end == std::string::npos) end = content.size();
            double width = font * 0.65 * static_cast<double>(end - start);
            double top = num_of(pos, "y") + line * font * lineHeight + font * 0.2;
            cv.fill_rect(cv.sx(num_of(pos, "x")), cv.sy(top), cv.sx(num_of(pos, "x") + width), cv.sy(top + font * 0.6), color, alpha);
            start = end + 1;
            ++line;
        }
    }
}

}  // namespace

std::string encode_png(const uint8_t *rgba, int width, int height) {
    std::string raw;
    raw.reserve(static_cast<size_t>(height) * (width * 4 + 1));
    for (int y = 0; y < height; ++y) {
        raw.push_back('\0');
        raw.append(reinterpret_cast<const char *>(rgba + static_cast<size_t>(y) * width * 4), static_cast<size_t>(width) * 4);
    }
    uLongf cap = compressBound(raw.size());
    std::string deflated(cap, '\0');
    compress2(reinterpret_cast<Bytef *>(&deflated[0]), &cap, reinterpret_cast<const Bytef *>(raw.data()), raw.size(), 6);
    deflated.resize(cap);
    std::string out("\x89PNG\r\n\x1a\n", 8);
    std::string ihdr;
    put_u32(ihdr, width);
    put_u32(ihdr, height);
    ihdr += std::string("\x08\x06\x00\x00\x00", 5);
    put_chunk(out, "IHDR", ihdr);
    put_chunk(out, "IDAT", deflated);
    put_chunk(out, "IEND", "");
    return out;
}

void raster_frame(const json &frame, int width, int height, uint8_t *rgba) {
    const json vp = frame.value("viewport", json::object());
    double vw = num_of(vp, "width", width);
    Canvas cv{width, height, rgba, num_of(vp, "scale", 100.0) / 100.0, num_of(vp, "offset_x"), num_of(vp, "offset_y"),
              vw > 0 ? width / vw : 1.0};
    for (const json &layer : frame.value("layers", json::array())) {
        std::string type = str_of(layer, "type");
        if (type != "shapes" && type != "preview") continue;
        for (const json &shape : layer.value("shapes", json::array())) draw_shape(cv, shape);
    }
}

extern "C" {

uint8_t *wb_courseware_rasterize_svg_png(const uint8_t *svg, long svg_len, int width, int height, long *out_len) {
    return guarded<uint8_t *>(static_cast<uint8_t *>(nullptr), [&]() -> uint8_t * {
        std::string text(reinterpret_cast<const char *>(svg), static_cast<size_t>(std::max(0L, svg_len)));
        if (text.find("<svg") == std::string::npos) return nullptr;
        auto attr = [&](const char *name, double def) {
            size_t at = text.find(std::string(" ") + name + "=\"", text.find("<svg"));
            return at == std::string::npos ? def : std::atof(text.c_str() + at + std::strlen(name) + 3);
        };
        if (width <= 0 || height <= 0) {
            width = static_cast<int>(attr("width", 1280));
            height = static_cast<int>(attr("height", 720));
        }
        width = std::max(1, std::min(width, 8192));
        height = std::max(1, std::min(height, 8192));
        // The page is one solid colour: the first fill the SVG names, white otherwise.
        Rgba page{255, 255, 255, 255};
        size_t fill = text.find("fill=\"#");
        if (fill != std::string::npos) parse_color(text.substr(fill + 6, 7), page);
        std::vector<uint8_t> px(static_cast<size_t>(width) * height * 4);
        for (size_t i = 0; i < px.size(); i += 4) {
            px[i] = page.r;
            px[i + 1] = page.g;
            px[i + 2] = page.b;
            px[i + 3] = 255;
        }
        std::string png = encode_png(px.data(), width, height);
        auto *out = static_cast<uint8_t *>(std::malloc(png.size()));
        std::memcpy(out, png.data(), png.size());
        *out_len = static_cast<long>(png.size());
        return out;
    });
}

void wb_courseware_png_free(uint8_t *bytes, long) { std::free(bytes); }

uint8_t *wb_render_frame_rgba(const char *frame_json, long frame_len, int width, int height, int *out_width,
                              int *out_height, int8_t *out_kind, long *out_len) {
    return guarded<uint8_t *>(static_cast<uint8_t *>(nullptr), [&]() -> uint8_t * {
        json frame = parse_or_null(frame_json, static_cast<size_t>(frame_len));
        if (!frame.is_object() || width <= 0 || height <= 0) return nullptr;
        size_t size = static_cast<size_t>(width) * height * 4;
        auto *px = static_cast<uint8_t *>(std::calloc(size, 1));
        raster_frame(frame, width, height, px);
        *out_width = width;
        *out_height = height;
        *out_kind = str_of(frame, "render_message_type") == "transient" ? 1 : 0;
        *out_len = static_cast<long>(size);
        return px;
    });
}

void wb_render_frame_rgba_free(uint8_t *bytes, long) { std::free(bytes); }

uint8_t *wb_render_frame_png(const char *frame_json, long frame_len, int width, int height, long *out_len) {
    return guarded<uint8_t *>(static_cast<uint8_t *>(nullptr), [&]() -> uint8_t * {
        json frame = parse_or_null(frame_json, static_cast<size_t>(frame_len));
        if (!frame.is_object() || width <= 0 || height <= 0) return nullptr;
        std::vector<uint8_t> px(static_cast<size_t>(width) * height * 4);
        // A PNG frame has the board's white page under the shapes.
        std::fill(px.begin(), px.end(), 255);
        raster_frame(frame, width, height, px.data());
        std::string png = encode_png(px.data(), width, height);
        auto *out = static_cast<uint8_t *>(std::malloc(png.size()));
        std::memcpy(out, png.data(), png.size());
        *out_len = static_cast<long>(png.size());
        return out;
    });
}

void wb_render_frame_png_free(uint8_t *bytes, long) { std::free(bytes); }

}  // extern "C"
