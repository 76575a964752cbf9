// Stand-in for the SDK's native core (libwhiteboard_ffi): the engine session.
// A plain document (boards, shapes, tool state, viewport, courseware) that applies the events the
// Kotlin SDK sends and reports each state as a frame through the draw callback. Not a rebuild of
// the real engine: shapes are kept whole and drawn plainly.
#include <algorithm>
#include <cmath>
#include <map>
#include <vector>

#include "common.hpp"

typedef void (*payload_cb)(const char *, int);

namespace {

const char *kDefaultBoard = "board-default";

json default_tool() {
    // Values of defaults/EngineDefaults.kt.
    return {{"active_tool", "pen"},        {"shape_sub_tool", "rect"},   {"brush_thin", 30.0},
            {"brush_color", "#ff0000"},    {"brush_thin_mode", 0},       {"highlighter_color", "#ffff00"},
            {"line_style", 0},             {"eraser_size", 50.0},        {"eraser_mode", 1},
            {"piecewise_erasure", true},   {"laser_size", 50.0},         {"graph_color", "#2563eb"},
            {"graph_thin", 50.0},          {"graph_fill_color", nullptr}, {"graph_fill_enabled", false},
            {"graph_line_style", 0},       {"graph_fill_style", 2},      {"graph_roughness", 1},
            {"graph_roundness", 0},        {"graph_arrow_end", false},   {"oval_draw_mode", 0},
            {"text_color", "#1e1e1e"},     {"text_size", 320},           {"text_style", 0},
            {"text_font_family", "sans-serif"}, {"text_line_height", 1.0}, {"magic_pen_enabled", false},
            {"pen_auto_fitting_mode", 1},  {"stroke_taper_enabled", true}};
}

struct Rect {
    double x1, y1, x2, y2;
    bool hits(const Rect &o) const { return x1 <= o.x2 && o.x1 <= x2 && y1 <= o.y2 && o.y1 <= y2; }
};

double text_font_px(int size) { return std::min(200.0, std::max(8.0, size / 20.0)); }

Rect bounds_of(const json &shape) {
    const std::string type = str_of(shape, "type");
    if (type == "path") {
        Rect r{1e18, 1e18, -1e18, -1e18};
        for (const json &p : shape.value("points", json::array())) {
            r.x1 = std::min(r.x1, num_of(p, "x"));
            r.y1 = std::min(r.y1, num_of(p, "y"));
            r.x2 = std::max(r.x2, num_of(p, "x"));
            r.y2 = std::max(r.y2, num_of(p, "y"));
        }
        double pad = num_of(shape.value("style", json::object()), "width", 2.0) / 2 + 2;
        return {r.x1 - pad, r.y1 - pad, r.x2 + pad, r.y2 + pad};
    }
    if (type == "line") {
        const json s = shape.value("start", json::object()), e = shape.value("end", json::object());
        return {std::min(num_of(s, "x"), num_of(e, "x")) - 4, std::min(num_of(s, "y"), num_of(e, "y")) - 4,
                std::max(num_of(s, "x"), num_of(e, "x")) + 4, std::max(num_of(s, "y"), num_of(e, "y")) + 4};
    }
    if (type == "text") {
        const json pos = shape.value("position", json::object()), style = shape.value("style", json::object());
        double font = num_of(style, "font_size", 16.0);
        std::string content = str_of(shape, "content");
        size_t longest = 1, lines = 1, run = 0;
        for (char c : content) {
            if (c == '\n') { ++lines; run = 0; } else { longest = std::max(longest, ++run); }
        }
        return {num_of(pos, "x"), num_of(pos, "y"), num_of(pos, "x") + font * longest * 0.65,
                num_of(pos, "y") + font * lines * num_of(style, "line_height", 1.0)};
    }
    const json b = shape.value("bounds", json::object());
    return {num_of(b, "x"), num_of(b, "y"), num_of(b, "x") + num_of(b, "width"), num_of(b, "y") + num_of(b, "height")};
}

json rect_json(const Rect &r) { return {{"x", r.x1}, {"y", r.y1}, {"width", r.x2 - r.x1}, {"height", r.y2 - r.y1}}; }

struct Board {
    std::string id;
    std::string remark;
    json shapes = json::array();
};

struct Gesture {
    bool active = false;
    std::string tool;
    json shape;
    double x0 = 0, y0 = 0, x = 0, y = 0;
    std::vector<std::string> erased;
    std::string strokeId;
    int chunk = 0;
    size_t sentPoints = 0;
    double sx = 0, sy = 0;  // screen position of a pan drag
};

}  // namespace

struct WbEngine {
    std::string documentId;
    payload_cb onFrame = nullptr, onSync = nullptr, onLive = nullptr;
    std::vector<Board> boards;
    std::string current = kDefaultBoard;
    std::string ratio = "16:9";
    double scaleMin = 100, scaleMax = 1600;
    json viewport = {{"width", 800.0}, {"height", 600.0}, {"dpr", 1.0}, {"scale", 100.0}, {"offset_x", 0.0}, {"offset_y", 0.0}};
    json tool = default_tool();
    json files = json::array();  // courseware files
    json selected = json::array();
    std::vector<json> undoStack, redoStack;  // steps of this engine's own shape changes
    std::map<std::string, json> remoteLive;  // live strokes of other clients, by stroke id
    json overlay = json::array();
    std::string userId = "local", clientId = "local";
    bool collaboration = true;
    int64_t seq = 0, idSeq = 0;
    Gesture g;
    json dirty;  // rects in world coordinates, or null for a full repaint

    WbEngine() { boards.push_back(Board{kDefaultBoard, "", json::array()}); }

    Board *board(const std::string &id) {
        for (auto &b : boards)
            if (b.id == id) return &b;
        return nullptr;
    }
    Board &currentBoard() {
        Board *b = board(current);
        if (b == nullptr) {
            current = boards.front().id;
            b = &boards.front();
        }
        return *b;
    }
    std::string newId(const char *prefix) { return std::string(prefix) + "-" + clientId + "-" + std::to_string(now_ms()) + "-" + std::to_string(++idSeq); }

    // ----- document snapshots (export) -----
    json boardsJson() const {
        json out = json::object();
        for (const auto &b : boards) out[b.id] = {{"remark", b.remark}, {"shapes", b.shapes}};
        return out;
    }
    json boardOrder() const {
        json out = json::array();
        for (const auto &b : boards) out.push_back(b.id);
        return out;
    }
    void loadBoards(const json &order, const json &data) {
        boards.clear();
        for (const json &id : order) {
            if (!id.is_string()) continue;
            const json b = data.value(id.get<std::string>(), json::object());
            boards.push_back(Board{id.get<std::string>(), str_of(b, "remark"), b.value("shapes", json::array())});
        }
        if (boards.empty()) boards.push_back(Board{kDefaultBoard, "", json::array()});
    }
    json workspace(const std::string &roomId, int64_t checkpointSeq) const {
        return {{"schema_version", 1},       {"room_id", roomId},       {"checkpoint_seq", checkpointSeq},
                {"created_at", now_ms()},    {"board_order", boardOrder()}, {"current_board_id", current},
                {"ratio", ratio},            {"scale_min", scaleMin},   {"scale_max", scaleMax},
                {"boards", boardsJson()},    {"courseware_files", files}};
    }
    bool importWorkspace(const json &ws) {
        if (!ws.is_object() || !ws.contains("board_order") || !ws.contains("boards")) return false;
        loadBoards(ws["board_order"], ws["boards"]);
        current = str_of(ws, "current_board_id", boards.front().id);
        ratio = str_of(ws, "ratio", ratio);
        scaleMin = num_of(ws, "scale_min", scaleMin);
        scaleMax = num_of(ws, "scale_max", scaleMax);
        files = ws.value("courseware_files", json::array());
        selected = json::array();
        undoStack.clear();
        redoStack.clear();
        return true;
    }
    // An undo step lists this engine's own shape changes in order: each shape as it was before
    // (null when absent) and its index then. Undo and redo put back those shapes alone, so shapes
    // that others added meanwhile stay.
    void pushUndo() {
        undoStack.push_back(json::array());
        if (undoStack.size() > 100) undoStack.erase(undoStack.begin());
        redoStack.clear();
    }
    void touched(const Board &b, const json &id, const json &before, size_t index) {
        undoStack.back().push_back({{"board_id", b.id}, {"id", id}, {"before", before}, {"index", index}});
    }
    // Reverts a step, newest change first, and returns the step that reverts it again.
    json revert(const json &step) {
        json back = json::array();
        for (auto it = step.rbegin(); it != step.rend(); ++it) {
            Board *sb = board(str_of(*it, "board_id"));
            if (sb == nullptr) continue;
            json &shapes = sb->shapes;
            const json &id = (*it)["id"], &before = (*it)["before"];
            auto at = std::find_if(shapes.begin(), shapes.end(), [&](json &s) { return s["id"] == id; });
            const bool found = at != shapes.end();
            size_t index = found ? static_cast<size_t>(at - shapes.begin()) : static_cast<size_t>(int_of(*it, "index"));
            back.push_back({{"board_id", sb->id}, {"id", id}, {"before", found ? *at : json()}, {"index", index}});
            if (before.is_null()) {
                if (found) shapes.erase(at);
                syncOut({{"type", "remove_shapes"}, {"board_id", sb->id}, {"ids", json::array({id})}});
            } else {
                if (found) *at = before;
                else shapes.insert(shapes.begin() + static_cast<long>(std::min(index, shapes.size())), before);
                syncOut({{"type", "add_shape"}, {"board_id", sb->id}, {"shape", before}});
            }
        }
        return back;
    }

    // ----- frames -----
    json coursewareLayer() {
        for (const json &f : files) {
            const json ids = f.value("board_ids", json::array());
            for (size_t i = 0; i < ids.size(); ++i) {
                if (ids[i] != current) continue;
                json data = {{"resource_id", f["file_id"]},      {"render_mode", f["render_mode"]},
                             {"source_type", f["source_type"]},  {"webview_url", f.value("webview_url", json())},
                             {"page_index", i},                  {"page_count", f["page_count"]},
                             {"transform", {{"translate_x", 0}, {"translate_y", 0}, {"scale", 1}}}};
                const json pages = f.value("pages", json::array());
                if (i < pages.size()) {
                    json page = pages[i];
                    json media = json::array();
                    for (json slot : page.value("media", json::array())) {
                        json rect = slot.value("rect", json::object());
                        for (auto it = rect.begin(); it != rect.end(); ++it) slot[it.key()] = it.value();
                        media.push_back(slot);
                    }
                    page["media"] = media;
                    data["page"] = page;
                    data["image_url"] = page.value("url", json());
                }
                return data;
            }
        }
        return json();
    }
    json frame() {
        json remarks = json::object();
        for (const auto &b : boards)
            if (!b.remark.empty()) remarks[b.id] = b.remark;
        json layers = json::array();
        json cw = coursewareLayer();
        if (!cw.is_null()) layers.push_back({{"type", "courseware"}, {"data", cw}});
        layers.push_back({{"type", "shapes"}, {"shapes", currentBoard().shapes}});
        json preview = json::array();
        if (g.active && g.shape.is_object()) preview.push_back(g.shape);
        for (const auto &kv : remoteLive)
            if (str_of(kv.second, "board_id") == current) preview.push_back(kv.second["shape"]);
        layers.push_back({{"type", "preview"}, {"shapes", preview}});
        layers.push_back({{"type", "overlay"}, {"items", overlay}});
        json f = {{"viewport", viewport},
                  {"can_undo", !undoStack.empty()},
                  {"can_redo", !redoStack.empty()},
                  {"selected_ids", selected},
                  {"session",
                   {{"tool", tool},
                    {"workspace",
                     {{"board_ids", boardOrder()}, {"current_board_id", current}, {"board_remarks", remarks},
                      {"ratio", ratio}, {"scale_min", scaleMin}, {"scale_max", scaleMax}, {"courseware_files", files}}}}},
                  {"layers", layers}};
        if (!dirty.is_null()) f["dirty_rects"] = dirty;
        return f;
    }
    void emitFrame() {
        if (onFrame == nullptr) return;
        std::string s = frame().dump();
        onFrame(s.c_str(), static_cast<int>(s.size()));
        dirty = json();
    }

    // ----- sync -----
    void syncOut(const json &op) {
        if (onSync == nullptr || !collaboration) return;
        ++seq;
        json env = {{"schema_version", 1}, {"seq", seq}, {"board_id", str_of(op, "board_id", current)},
                    {"op", op},            {"user_id", userId}, {"client_id", clientId},
                    {"ts", now_ms()},      {"op_id", clientId + "-" + std::to_string(now_ms()) + "-" + std::to_string(seq)},
                    {"base_revisions", json::array()}};
        std::string s = env.dump();
        onSync(s.c_str(), static_cast<int>(s.size()));
    }
    void liveOut(const std::string &phase, const json &points) {
        if (onLive == nullptr || !collaboration) return;
        json times = json::array();
        for (size_t i = 0; i < points.size(); ++i) times.push_back(now_ms());
        json env = {{"schema_version", 3}, {"board_id", current}, {"user_id", userId}, {"client_id", clientId},
                    {"stroke_id", g.strokeId}, {"phase", phase}, {"chunk_seq", g.chunk++}, {"point_offset", g.sentPoints},
                    {"ts", now_ms()}, {"points", points}, {"point_times", times},
                    {"style", g.shape.value("style", json::object())}};
        g.sentPoints += points.size();
        std::string s = env.dump();
        onLive(s.c_str(), static_cast<int>(s.size()));
    }
    void boardShapesOp(const Board &b) { syncOut({{"type", "set_board_shapes"}, {"board_id", b.id}, {"shapes", b.shapes}}); }

    // Applies an op that another client made; nothing goes out again.
    void applyOp(const json &op, const std::string &boardId) {
        const std::string type = str_of(op, "type");
        std::string bid = str_of(op, "board_id", boardId);
        Board *b = board(bid);
        if (b == nullptr && type != "delete_board") {
            boards.push_back(Board{bid, "", json::array()});
            b = &boards.back();
        }
        if (type == "add_shape" || type == "update_shape") {
            const json shape = op.value("shape", json::object());
            for (auto &s : b->shapes)
                if (s["id"] == shape["id"]) { s = shape; return; }
            b->shapes.push_back(shape);
        } else if (type == "remove_shapes") {
            const json ids = op.value("ids", json::array());
            json kept = json::array();
            for (auto &s : b->shapes)
                if (std::find(ids.begin(), ids.end(), s["id"]) == ids.end()) kept.push_back(s);
            b->shapes = kept;
        } else if (type == "set_board_shapes") {
            b->shapes = op.value("shapes", json::array());
        } else if (type == "set_board_remark") {
            b->remark = str_of(op, "remark");
        } else if (type == "delete_board") {
            removeBoard(bid);
        }
    }
    void removeBoard(const std::string &id) {
        auto it = std::find_if(boards.begin(), boards.end(), [&](const Board &b) { return b.id == id; });
        if (it == boards.end() || boards.size() == 1) return;
        size_t idx = static_cast<size_t>(it - boards.begin());
        boards.erase(it);
        if (current == id) current = boards[std::min(idx, boards.size() - 1)].id;
    }

    // ----- pointer gestures -----
    json strokeStyle(bool highlighter) {
        double thin = num_of(tool, "brush_thin", 30);
        double width = std::max(0.5, thin / 100.0 * 10.0);
        if (highlighter) return {{"color", tool["highlighter_color"]}, {"width", width * 3}, {"opacity", 0.4}};
        return {{"color", tool["brush_color"]}, {"width", width}, {"opacity", 1.0}};
    }
    json shapeFromGesture() {
        const std::string sub = str_of(tool, "shape_sub_tool", "rect");
        json style = {{"color", tool["graph_color"]}, {"width", std::max(0.5, num_of(tool, "graph_thin", 50) / 100.0 * 10.0)}};
        if (sub == "line" || sub == "arrow")
            return {{"id", g.shape["id"]}, {"type", "line"}, {"start", {{"x", g.x0}, {"y", g.y0}}}, {"end", {{"x", g.x}, {"y", g.y}}},
                    {"style", {{"color", style["color"]}, {"width", style["width"]}, {"arrow_end", sub == "arrow"}}}};
        bool solid = sub.find("solid") != std::string::npos || bool_of(tool, "graph_fill_enabled");
        json fill = solid ? json(str_of(tool, "graph_fill_color", str_of(tool, "graph_color"))) : json();
        return {{"id", g.shape["id"]}, {"type", sub.rfind("oval", 0) == 0 ? "ellipse" : "rect"},
                {"bounds", {{"x", std::min(g.x0, g.x)}, {"y", std::min(g.y0, g.y)}, {"width", std::fabs(g.x - g.x0)}, {"height", std::fabs(g.y - g.y0)}}},
                {"style", {{"stroke", style}, {"fill", fill}}}};
    }
    void eraseAt(double x, double y) {
        double r = std::max(2.0, num_of(tool, "eraser_size", 50) / 100.0 * 12.0);
        Rect probe{x - r, y - r, x + r, y + r};
        Board &b = currentBoard();
        json kept = json::array();
        for (auto &s : b.shapes) {
            if (str_of(s, "type") != "audio" && bounds_of(s).hits(probe)) {
                // The first erase of a gesture is one undo step.
                if (g.erased.empty()) pushUndo();
                touched(b, s["id"], s, kept.size());
                g.erased.push_back(str_of(s, "id"));
                continue;
            }
            kept.push_back(s);
        }
        if (kept.size() != b.shapes.size()) b.shapes = kept;
    }

    void pointerDown(double x, double y) {
        g = Gesture();
        g.active = true;
        g.tool = str_of(tool, "active_tool", "pen");
        g.x0 = g.x = x;
        g.y0 = g.y = y;
        if (g.tool == "pen" || g.tool == "highlighter") {
            g.strokeId = newId("stroke");
            g.shape = {{"id", g.strokeId}, {"type", "path"}, {"tool", g.tool}, {"points", json::array({{{"x", x}, {"y", y}}})},
                       {"style", strokeStyle(g.tool == "highlighter")}, {"stroke_taper", bool_of(tool, "stroke_taper_enabled", true)}};
            liveOut("begin", g.shape["points"]);
        } else if (g.tool == "shape") {
            g.shape = {{"id", newId("shape")}};
            g.shape = shapeFromGesture();
        } else if (g.tool == "eraser") {
            eraseAt(x, y);
        } else if (g.tool == "laser") {
            overlay = json::array({{{"type", "laser_pointer"}, {"x", x}, {"y", y}, {"size", tool["laser_size"]}}});
        }
    }
    void pointerMove(const json &samples) {
        if (!g.active) return;
        json fresh = json::array();
        for (const json &p : samples) {
            g.x = num_of(p, "x");
            g.y = num_of(p, "y");
            if (g.tool == "pen" || g.tool == "highlighter") {
                json pt = {{"x", g.x}, {"y", g.y}};
                g.shape["points"].push_back(pt);
                fresh.push_back(pt);
            } else if (g.tool == "eraser") {
                eraseAt(g.x, g.y);
            }
        }
        if (g.tool == "shape") g.shape = shapeFromGesture();
        if (g.tool == "laser") overlay = json::array({{{"type", "laser_pointer"}, {"x", g.x}, {"y", g.y}, {"size", tool["laser_size"]}}});
        if (g.tool == "select") overlay = json::array({{{"type", "selection_box"}, {"bounds", rect_json({std::min(g.x0, g.x), std::min(g.y0, g.y), std::max(g.x0, g.x), std::max(g.y0, g.y)})}}});
        if (!fresh.empty()) liveOut("append", fresh);
        if (g.shape.is_object() && !g.shape.empty()) dirty = json::array({rect_json(bounds_of(g.shape))});
    }
    void pointerUp(double x, double y) {
        if (!g.active) return;
        g.x = x;
        g.y = y;
        Board &b = currentBoard();
        if (g.tool == "pen" || g.tool == "highlighter") {
            liveOut("end", json::array());
            pushUndo();
            touched(b, g.shape["id"], json(), b.shapes.size());
            b.shapes.push_back(g.shape);
            syncOut({{"type", "add_shape"}, {"board_id", b.id}, {"shape", g.shape}});
        } else if (g.tool == "shape") {
            g.shape = shapeFromGesture();
            pushUndo();
            touched(b, g.shape["id"], json(), b.shapes.size());
            b.shapes.push_back(g.shape);
            syncOut({{"type", "add_shape"}, {"board_id", b.id}, {"shape", g.shape}});
        } else if (g.tool == "eraser") {
            if (!g.erased.empty()) syncOut({{"type", "remove_shapes"}, {"board_id", b.id}, {"ids", g.erased}});
        } else if (g.tool == "select") {
            Rect box{std::min(g.x0, x) - 2, std::min(g.y0, y) - 2, std::max(g.x0, x) + 2, std::max(g.y0, y) + 2};
            selected = json::array();
            for (const auto &s : b.shapes)
                if (bounds_of(s).hits(box)) selected.push_back(s["id"]);
        }
        overlay = json::array();
        g = Gesture();
    }

    // ----- courseware -----
    void loadCourseware(const json &ev) {
        const std::string id = str_of(ev, "resource_id");
        const json pages = ev.value("pages", json::array());
        json ids = json::array(), urls = json::array();
        size_t count = std::max<size_t>(1, pages.size());
        for (size_t i = 0; i < count; ++i) ids.push_back(id + "#" + std::to_string(i));
        for (const json &p : pages) urls.push_back(str_of(p, "url"));
        json file = {{"file_id", id},
                     {"title", ev.value("title", json(""))},
                     {"source_type", str_of(ev, "source_type", "image")},
                     {"render_mode", str_of(ev, "render_mode", "static_image")},
                     {"webview_url", ev.value("webview_url", json())},
                     {"page_count", pages.size()},
                     {"page_urls", urls},
                     {"board_ids", ids},
                     {"pages", pages}};
        for (auto &f : files) {
            if (f["file_id"] == id) {  // a refreshed file keeps its boards
                file["board_ids"] = f["board_ids"];
                f = file;
                return;
            }
        }
        files.push_back(file);
        for (size_t i = 0; i < count; ++i) {
            std::string remark = i < pages.size() ? str_of(pages[i], "remarks") : "";
            boards.push_back(Board{ids[i].get<std::string>(), remark, json::array()});
        }
        current = ids[0].get<std::string>();
    }
    json *fileOfCurrent() {
        for (auto &f : files)
            for (const json &bid : f.value("board_ids", json::array()))
                if (bid == current) return &f;
        return nullptr;
    }
    void removeCourseware(const std::string &id) {
        for (size_t i = 0; i < files.size(); ++i) {
            if (files[i]["file_id"] != id) continue;
            for (const json &bid : files[i]["board_ids"]) {
                if (boards.size() == 1) boards.push_back(Board{kDefaultBoard, "", json::array()});
                removeBoard(bid.get<std::string>());
            }
            files.erase(files.begin() + static_cast<long>(i));
            return;
        }
    }

    json textShape(const std::string &id, const std::string &content, double x, double y) {
        int style = static_cast<int>(int_of(tool, "text_style"));
        return {{"id", id}, {"type", "text"}, {"position", {{"x", x}, {"y", y}}}, {"content", content},
                {"style", {{"font_size", text_font_px(static_cast<int>(int_of(tool, "text_size", 320)))}, {"color", tool["text_color"]},
                           {"font_family", tool["text_font_family"]}, {"line_height", tool["text_line_height"]},
                           {"bold", style == 1 || style == 3}, {"italic", style == 2 || style == 3}}}};
    }

    double clampScale(double s) const { return std::max(scaleMin, std::min(scaleMax, s)); }

    // Returns 0 when the event was taken.
    int handle(const json &ev) {
        const std::string type = str_of(ev, "type");
        Board &b = currentBoard();
        if (type == "viewport_resize") {
            viewport["width"] = num_of(ev, "width", 800);
            viewport["height"] = num_of(ev, "height", 600);
            viewport["dpr"] = num_of(ev, "dpr", 1);
        } else if (type == "surface_created" || type == "surface_destroyed" || type == "refresh" ||
                   type == "set_render_capabilities" || type == "courseware_ready" || type == "h5_courseware_message" ||
                   type == "prefetch_board" || type == "tick_live_strokes" || type == "set_live_stroke_rate" ||
                   type == "reject_sync" || type == "set_log_level" || type == "set_collab_checkpoint") {
        } else if (type == "set_collab_context") {
            userId = str_of(ev, "user_id", userId);
            clientId = str_of(ev, "client_id", clientId);
        } else if (type == "set_collaboration_enabled") {
            collaboration = bool_of(ev, "enabled", true);
        } else if (type == "pointer_down") {
            pointerDown(num_of(ev, "x"), num_of(ev, "y"));
        } else if (type == "pointer_move") {
            pointerMove(json::array({ev}));
        } else if (type == "pointer_move_batch") {
            pointerMove(ev.value("samples", json::array()));
        } else if (type == "pointer_up") {
            pointerUp(num_of(ev, "x"), num_of(ev, "y"));
        } else if (type == "screen_pointer_down") {
            g = Gesture();
            g.active = true;
            g.tool = "pan";
            g.sx = num_of(ev, "x");
            g.sy = num_of(ev, "y");
        } else if (type == "screen_pointer_move" || type == "screen_pointer_up") {
            if (!g.active || g.tool != "pan") return 0;
            viewport["offset_x"] = num_of(viewport, "offset_x") + num_of(ev, "x") - g.sx;
            viewport["offset_y"] = num_of(viewport, "offset_y") + num_of(ev, "y") - g.sy;
            g.sx = num_of(ev, "x");
            g.sy = num_of(ev, "y");
            if (type == "screen_pointer_up") g = Gesture();
        } else if (type == "zoom_at_point") {
            // A pinch ends the one-finger gesture in progress: a pan stops where it is, a stroke or
            // shape begun is dropped, and what an eraser took so far goes out.
            if (g.tool == "pen" || g.tool == "highlighter") liveOut("cancel", json::array());
            if (g.tool == "eraser") pointerUp(g.x, g.y);
            overlay = json::array();
            g = Gesture();
            double old = num_of(viewport, "scale", 100), next = clampScale(old * num_of(ev, "scale_factor", 1));
            double fx = num_of(ev, "screen_x"), fy = num_of(ev, "screen_y");
            viewport["offset_x"] = fx - (fx - num_of(viewport, "offset_x")) * next / old;
            viewport["offset_y"] = fy - (fy - num_of(viewport, "offset_y")) * next / old;
            viewport["scale"] = next;
        } else if (type == "set_tool") {
            tool["active_tool"] = str_of(ev, "tool", "pen");
        } else if (type == "set_shape_sub_tool") {
            tool["shape_sub_tool"] = str_of(ev, "sub_tool", "rect");
            if (str_of(ev, "sub_tool") == "arrow") tool["graph_arrow_end"] = true;
        } else if (type == "set_brush_color") {
            tool["brush_color"] = str_of(ev, "color", "#ff0000");
        } else if (type == "set_brush_thin") {
            tool["brush_thin"] = num_of(ev, "thin", 30);
        } else if (type == "set_brush_thin_mode") {
            tool["brush_thin_mode"] = int_of(ev, "mode");
        } else if (type == "set_highlighter_color") {
            tool["highlighter_color"] = str_of(ev, "color", "#ffff00");
        } else if (type == "set_line_style") {
            tool["line_style"] = int_of(ev, "style");
        } else if (type == "set_graph_color") {
            tool["graph_color"] = str_of(ev, "color", "#2563eb");
        } else if (type == "set_graph_thin") {
            tool["graph_thin"] = num_of(ev, "thin", 50);
        } else if (type == "set_graph_fill_enabled") {
            tool["graph_fill_enabled"] = bool_of(ev, "enabled");
        } else if (type == "set_graph_line_style") {
            tool["graph_line_style"] = int_of(ev, "style");
        } else if (type == "set_graph_fill_style") {
            tool["graph_fill_style"] = int_of(ev, "style");
        } else if (type == "set_graph_roughness") {
            tool["graph_roughness"] = int_of(ev, "roughness");
        } else if (type == "set_graph_roundness") {
            tool["graph_roundness"] = int_of(ev, "roundness");
        } else if (type == "set_graph_fill_color") {
            tool["graph_fill_color"] = ev.value("color", json());
        } else if (type == "set_graph_arrow_end") {
            tool["graph_arrow_end"] = bool_of(ev, "arrow_end");
        } else if (type == "set_oval_draw_mode") {
            tool["oval_draw_mode"] = int_of(ev, "mode");
        } else if (type == "set_eraser_size") {
            tool["eraser_size"] = num_of(ev, "size", 50);
        } else if (type == "set_eraser_mode") {
            tool["eraser_mode"] = int_of(ev, "mode");
            tool["piecewise_erasure"] = int_of(ev, "mode") == 1;
        } else if (type == "set_piecewise_erasure") {
            tool["piecewise_erasure"] = bool_of(ev, "enabled");
        } else if (type == "set_laser_size") {
            tool["laser_size"] = num_of(ev, "size", 50);
        } else if (type == "set_magic_pen_enabled") {
            tool["magic_pen_enabled"] = bool_of(ev, "enabled");
        } else if (type == "set_pen_auto_fitting_mode") {
            tool["pen_auto_fitting_mode"] = int_of(ev, "mode");
        } else if (type == "set_stroke_taper") {
            tool["stroke_taper_enabled"] = bool_of(ev, "enabled", true);
        } else if (type == "set_text_color") {
            tool["text_color"] = str_of(ev, "color", "#1e1e1e");
        } else if (type == "set_text_size") {
            tool["text_size"] = int_of(ev, "size", 320);
        } else if (type == "set_text_style") {
            tool["text_style"] = int_of(ev, "style");
        } else if (type == "set_text_font_family") {
            tool["text_font_family"] = str_of(ev, "font", "sans-serif");
        } else if (type == "set_text_line_height") {
            tool["text_line_height"] = num_of(ev, "height", 1.0);
        } else if (type == "set_scale_range") {
            scaleMin = num_of(ev, "min", scaleMin);
            scaleMax = num_of(ev, "max", scaleMax);
            viewport["scale"] = clampScale(num_of(viewport, "scale", 100));
        } else if (type == "set_board_ratio") {
            ratio = str_of(ev, "ratio", ratio);
        } else if (type == "set_board_scale") {
            viewport["scale"] = clampScale(num_of(ev, "scale", 100));
        } else if (type == "viewport_scroll") {
            viewport["offset_x"] = num_of(ev, "offset_x");
            viewport["offset_y"] = num_of(ev, "offset_y");
        } else if (type == "add_board") {
            std::string id = str_of(ev, "board_id", newId("board"));
            if (board(id) != nullptr) return 0;
            size_t at = ev.contains("index") && ev["index"].is_number() ? std::min<size_t>(int_of(ev, "index"), boards.size()) : boards.size();
            boards.insert(boards.begin() + static_cast<long>(at), Board{id, str_of(ev, "remark"), json::array()});
            if (bool_of(ev, "switch_to", true)) current = id;
            syncOut({{"type", "add_board"}, {"board_id", id}});
        } else if (type == "delete_board") {
            std::string id = str_of(ev, "board_id");
            if (board(id) == nullptr || boards.size() == 1) return 0;
            removeBoard(id);
            syncOut({{"type", "delete_board"}, {"board_id", id}});
        } else if (type == "goto_board") {
            if (board(str_of(ev, "board_id")) != nullptr) current = str_of(ev, "board_id");
        } else if (type == "next_board" || type == "prev_board") {
            auto it = std::find_if(boards.begin(), boards.end(), [&](const Board &x) { return x.id == current; });
            long idx = it - boards.begin() + (type == "next_board" ? 1 : -1);
            if (idx >= 0 && idx < static_cast<long>(boards.size())) current = boards[static_cast<size_t>(idx)].id;
        } else if (type == "set_board_remark") {
            Board *target = board(str_of(ev, "board_id"));
            if (target == nullptr) return 0;
            target->remark = str_of(ev, "remark");
            syncOut({{"type", "set_board_remark"}, {"board_id", target->id}, {"remark", target->remark}});
        } else if (type == "reset") {
            for (auto &x : boards) x.shapes = json::array();
            if (!bool_of(ev, "keep_courseware")) {
                files = json::array();
                loadBoards(json::array(), json::object());
            }
            viewport["scale"] = clampScale(100);
            viewport["offset_x"] = 0.0;
            viewport["offset_y"] = 0.0;
            selected = json::array();
            undoStack.clear();
            redoStack.clear();
        } else if (type == "undo" || type == "redo") {
            auto &from = type == "undo" ? undoStack : redoStack;
            auto &to = type == "undo" ? redoStack : undoStack;
            if (from.empty()) return 0;
            json step = from.back();
            from.pop_back();
            to.push_back(revert(step));
            selected = json::array();
        } else if (type == "clear" || type == "clear_with_undo") {
            if (type == "clear_with_undo") {
                pushUndo();
                for (auto &s : b.shapes) touched(b, s["id"], s, 0);
            } else { undoStack.clear(); redoStack.clear(); }
            b.shapes = json::array();
            selected = json::array();
            boardShapesOp(b);
        } else if (type == "cancel_select") {
            selected = json::array();
        } else if (type == "auto_select_element") {
            selected = json::array({str_of(ev, "id")});
        } else if (type == "copy_elements") {
            const json ids = ev.value("ids", json::array());
            json copies = json::array();
            pushUndo();
            json originals = b.shapes;
            for (const auto &s : originals) {
                if (std::find(ids.begin(), ids.end(), s["id"]) == ids.end()) continue;
                json copy = s;
                copy["id"] = newId("copy");
                // Copies sit 20 units right and down of their originals.
                for (const char *k : {"position", "bounds", "start", "end"})
                    if (copy.contains(k)) { copy[k]["x"] = num_of(copy[k], "x") + 20; copy[k]["y"] = num_of(copy[k], "y") + 20; }
                if (copy.contains("points"))
                    for (auto &p : copy["points"]) { p["x"] = num_of(p, "x") + 20; p["y"] = num_of(p, "y") + 20; }
                touched(b, copy["id"], json(), b.shapes.size());
                b.shapes.push_back(copy);
                copies.push_back(copy["id"]);
                syncOut({{"type", "add_shape"}, {"board_id", b.id}, {"shape", copy}});
            }
            selected = copies;
        } else if (type == "add_text") {
            json shape = textShape(newId("text"), str_of(ev, "content"), num_of(ev, "x"), num_of(ev, "y"));
            pushUndo();
            touched(b, shape["id"], json(), b.shapes.size());
            b.shapes.push_back(shape);
            syncOut({{"type", "add_shape"}, {"board_id", b.id}, {"shape", shape}});
        } else if (type == "update_text") {
            for (size_t i = 0; i < b.shapes.size(); ++i) {
                json &s = b.shapes[i];
                if (s["id"] != ev.value("id", json())) continue;
                pushUndo();
                touched(b, s["id"], s, i);
                s["content"] = str_of(ev, "content");
                syncOut({{"type", "update_shape"}, {"board_id", b.id}, {"shape", s}});
            }
        } else if (type == "add_audio_element") {
            json shape = {{"id", str_of(ev, "id")}, {"type", "audio"}, {"url", str_of(ev, "url")}, {"global", bool_of(ev, "global")},
                          {"bounds", {{"x", num_of(ev, "x")}, {"y", num_of(ev, "y")}, {"width", num_of(ev, "width")}, {"height", num_of(ev, "height")}}}};
            b.shapes.push_back(shape);
            syncOut({{"type", "add_shape"}, {"board_id", b.id}, {"shape", shape}});
        } else if (type == "load_courseware") {
            if (str_of(ev, "resource_id").empty()) return -1;
            loadCourseware(ev);
        } else if (type == "goto_page") {
            json *f = fileOfCurrent();
            if (f == nullptr) return 0;
            const json ids = (*f)["board_ids"];
            size_t page = static_cast<size_t>(std::max<int64_t>(0, int_of(ev, "page_index")));
            if (page < ids.size()) current = ids[page].get<std::string>();
        } else if (type == "remove_courseware") {
            removeCourseware(str_of(ev, "resource_id"));
        } else if (type == "clear_file_draws") {
            for (const auto &f : files)
                if (f["file_id"] == ev.value("resource_id", json()))
                    for (const json &bid : f["board_ids"])
                        if (Board *fb = board(bid.get<std::string>())) { fb->shapes = json::array(); boardShapesOp(*fb); }
        } else if (type == "apply_sync") {
            const json env = ev.value("envelope", json::object());
            applyOp(env.value("op", json::object()), str_of(env, "board_id", current));
        } else if (type == "bootstrap_room") {
            const json ws = ev.value("workspace", json());
            if (ws.is_object()) {
                std::string keep = current;
                importWorkspace(ws);
                if (board(keep) != nullptr) current = keep;
            }
            for (const json &env : ev.value("tail", json::array())) applyOp(env.value("op", json::object()), str_of(env, "board_id", current));
        } else if (type == "apply_live_stroke") {
            const json env = ev.value("envelope", json::object());
            const std::string id = str_of(env, "stroke_id"), phase = str_of(env, "phase");
            if (phase == "end" || phase == "cancel") {
                remoteLive.erase(id);
            } else {
                json &live = remoteLive[id];
                if (!live.is_object()) live = {{"board_id", str_of(env, "board_id")}, {"shape", {{"id", id}, {"type", "path"}, {"points", json::array()}, {"style", env.value("style", json::object())}}}};
                for (const json &p : env.value("points", json::array())) live["shape"]["points"].push_back(p);
            }
        } else if (type == "prune_live_strokes") {
            remoteLive.clear();
        } else {
            return 1;
        }
        return 0;
    }
};

extern "C" {

const char *wb_engine_get_version() { return "0.9.0-standin"; }

WbEngine *wb_engine_create_with_sync(const char *document_id, payload_cb cb, payload_cb sync_cb, payload_cb live_cb) {
    auto *e = new WbEngine();
    e->documentId = document_id ? document_id : "";
    e->onFrame = cb;
    e->onSync = sync_cb;
    e->onLive = live_cb;
    engine_log(4, "{\"action\":\"engine.session\",\"phase\":\"create\",\"document_id\":" + json(e->documentId).dump() + "}");
    return e;
}

WbEngine *wb_engine_create(const char *document_id, payload_cb cb) { return wb_engine_create_with_sync(document_id, cb, nullptr, nullptr); }

void wb_engine_destroy(WbEngine *e) { delete e; }

int wb_engine_on_data_json(WbEngine *e, const char *data, int len) {
    return guarded<int>(-1, [&]() -> int {
        if (e == nullptr) return -1;
        json ev = parse_or_null(data, static_cast<size_t>(std::max(0, len)));
        if (!ev.is_object()) return -1;
        int rc = e->handle(ev);
        if (rc == 0) e->emitFrame();
        return rc;
    });
}

char *wb_engine_export_json(WbEngine *e) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        json doc = e->workspace(e->documentId, 0);
        doc["viewport"] = e->viewport;
        doc["tool"] = e->tool;
        return dup_json(doc);
    });
}

int wb_engine_import_json(WbEngine *e, const char *text) {
    return guarded<int>(-1, [&]() -> int {
        json doc = parse_or_null(text);
        if (!e->importWorkspace(doc)) return -1;
        if (doc.contains("tool")) e->tool = doc["tool"];
        e->emitFrame();
        return 0;
    });
}

char *wb_engine_export_workspace_json(WbEngine *e, const char *room_id, int64_t checkpoint_seq) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        return dup_json(e->workspace(room_id ? room_id : "", checkpoint_seq));
    });
}

int wb_engine_import_workspace_json(WbEngine *e, const char *text) {
    return guarded<int>(-1, [&]() -> int {
        if (!e->importWorkspace(parse_or_null(text))) return -1;
        e->emitFrame();
        return 0;
    });
}

char *wb_engine_text_at_point_json(WbEngine *e, float x, float y) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        const json &shapes = e->currentBoard().shapes;
        for (auto it = shapes.rbegin(); it != shapes.rend(); ++it) {
            if (str_of(*it, "type") != "text") continue;
            Rect r = bounds_of(*it);
            if (x < r.x1 || x > r.x2 || y < r.y1 || y > r.y2) continue;
            const json style = it->value("style", json::object());
            json hit = {{"id", (*it)["id"]}, {"content", (*it)["content"]}, {"x", r.x1}, {"y", r.y1},
                        {"font_size", style["font_size"]}, {"font_family", style["font_family"]}, {"color", style["color"]},
                        {"bold", style["bold"]}, {"italic", style["italic"]}, {"line_height", style["line_height"]}};
            return dup_json(hit);
        }
        return nullptr;
    });
}

void wb_engine_free_string(char *p) { std::free(p); }

}  // extern "C"
