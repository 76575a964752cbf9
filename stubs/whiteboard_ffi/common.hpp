// Stand-in for the SDK's native core (libwhiteboard_ffi): shared helpers.
// Not the real engine: a small replacement that lets the Kotlin SDK run.
#pragma once

#include <chrono>
#include <cstdint>
#include <cstdlib>
#include <cstring>
#include <stdexcept>
#include <string>

// A missing key read through a const json is reported as an exception instead of an abort, so
// that malformed input is refused at the C boundary (see guarded) and never ends the process.
#define JSON_ASSERT(x) ((x) ? static_cast<void>(0) : throw std::out_of_range("json: " #x))
#include <nlohmann/json.hpp>

using json = nlohmann::json;

// Runs an entry point's body; malformed input that throws gives the entry point's error value.
template <typename R, typename F>
R guarded(R onError, F &&body) {
    try {
        return body();
    } catch (...) {
        return onError;
    }
}

inline char *dup_string(const std::string &s) {
    char *out = static_cast<char *>(std::malloc(s.size() + 1));
    std::memcpy(out, s.c_str(), s.size() + 1);
    return out;
}

inline char *dup_json(const json &j) { return dup_string(j.dump()); }

inline json parse_or_null(const char *text, size_t len) {
    if (text == nullptr) return json();
    return json::parse(text, text + len, nullptr, false);
}

inline json parse_or_null(const char *text) {
    return text == nullptr ? json() : parse_or_null(text, std::strlen(text));
}

inline std::string str_of(const json &j, const char *key, const std::string &def = "") {
    if (!j.is_object()) return def;
    auto it = j.find(key);
    return (it != j.end() && it->is_string()) ? it->get<std::string>() : def;
}

inline double num_of(const json &j, const char *key, double def = 0.0) {
    if (!j.is_object()) return def;
    auto it = j.find(key);
    return (it != j.end() && it->is_number()) ? it->get<double>() : def;
}

inline int64_t int_of(const json &j, const char *key, int64_t def = 0) {
    if (!j.is_object()) return def;
    auto it = j.find(key);
    return (it != j.end() && it->is_number()) ? static_cast<int64_t>(it->get<double>()) : def;
}

inline bool bool_of(const json &j, const char *key, bool def = false) {
    if (!j.is_object()) return def;
    auto it = j.find(key);
    if (it == j.end()) return def;
    if (it->is_boolean()) return it->get<bool>();
    if (it->is_number()) return it->get<double>() != 0.0;
    return def;
}

inline int64_t now_ms() {
    using namespace std::chrono;
    return duration_cast<milliseconds>(system_clock::now().time_since_epoch()).count();
}

// Writes an RGBA buffer as a PNG (zlib deflate, no filtering).
std::string encode_png(const uint8_t *rgba, int width, int height);

// Draws the frame's shapes onto a transparent RGBA buffer of the given pixel size.
void raster_frame(const json &frame, int width, int height, uint8_t *rgba);

// Engine log line through the installed log callback (see wb_log_set_callback).
void engine_log(int level, const std::string &line);
