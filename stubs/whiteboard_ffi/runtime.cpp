// Stand-in for the SDK's native core (libwhiteboard_ffi): the sync runtime, the sync policy
// helpers, the licence verifier (it refuses every licence), the action-report runtime, telemetry,
// scene retention and the engine log. Small logic worked out from the Kotlin callers.
#include <algorithm>
#include <deque>
#include <map>
#include <mutex>
#include <set>
#include <vector>

#include "common.hpp"

typedef void (*log_cb)(const char *, int);

namespace {

std::mutex logMutex;
log_cb logCallback = nullptr;
int logLevel = 3;

std::string query_param(const std::string &url, const std::string &name) {
    size_t q = url.find('?');
    while (q != std::string::npos) {
        size_t start = q + 1;
        if (url.compare(start, name.size() + 1, name + "=") == 0) {
            size_t end = url.find('&', start);
            return url.substr(start + name.size() + 1, end == std::string::npos ? std::string::npos : end - start - name.size() - 1);
        }
        q = url.find('&', start);
    }
    return "";
}

bool waiting_for_signed_url(const std::string &reason) { return reason.find("waiting for signed url") != std::string::npos; }

bool url_expired(const std::string &url) {
    std::string expires = query_param(url, "expires");
    return !expires.empty() && std::atoll(expires.c_str()) * 1000 < now_ms();
}

bool has_access_credential(const std::string &url) {
    if (url.empty()) return false;
    // A URL that carries an expiry is signed: it needs its signature and an expiry still ahead.
    return query_param(url, "expires").empty() || (!query_param(url, "signature").empty() && !url_expired(url));
}

bool expired_asset(const std::string &url, const std::string &reason, int status) {
    return status == 410 || reason.find("expired") != std::string::npos || url_expired(url);
}

bool needs_refresh(const std::string &url, const std::string &reason, int status) {
    return waiting_for_signed_url(reason) || status == 401 || status == 403 || expired_asset(url, reason, status);
}

bool is_relative(const std::string &url) {
    return !url.empty() && url.find("://") == std::string::npos && url.rfind("data:", 0) != 0 && url.rfind("file:", 0) != 0;
}

void rewrite_file_urls(json &file, const std::string &base, const std::string &room) {
    std::string prefix = base;
    while (!prefix.empty() && prefix.back() == '/') prefix.pop_back();
    prefix += "/rooms/" + room + "/";
    auto fix = [&](json &holder, const char *key) {
        std::string url = str_of(holder, key);
        if (is_relative(url)) holder[key] = prefix + (url[0] == '/' ? url.substr(1) : url);
    };
    if (!file.is_object()) return;
    if (file.contains("pages") && file["pages"].is_array())
        for (json &page : file["pages"]) {
            fix(page, "url");
            fix(page, "src");
        }
    if (file.contains("page_urls") && file["page_urls"].is_array())
        for (json &u : file["page_urls"])
            if (u.is_string() && is_relative(u.get<std::string>())) u = prefix + u.get<std::string>();
}

json *files_of(json &bootstrap) {
    if (!bootstrap.is_object() || !bootstrap["workspace"].is_object()) return nullptr;
    json &files = bootstrap["workspace"]["courseware_files"];
    return files.is_array() ? &files : nullptr;
}

// ----- sync runtime -----
struct SyncRuntime {
    std::string room, client;
    bool dataSync = true, checkpointUpload = true, hasApi = false, localPersist = false, liveEnable = true;
    int64_t liveSingleShotMs = 1500;
    int64_t nextRequest = 1, lastKnown = 0, localCheckpointSeq = 0;
    bool historyLoaded = false, opsInFlight = false;
    std::vector<std::pair<std::string, json>> pending;
    std::map<int64_t, json> requests;
    std::set<std::string> refreshing;
    std::set<int64_t> appliedAhead;  // applied server_seqs above lastKnown, waiting for those between

    // lastKnown only rises through seqs whose ops this engine has applied, so a checkpoint stamped
    // with it never claims an op that it lacks.
    void applied(int64_t seq) {
        if (seq > lastKnown) appliedAhead.insert(seq);
        while (appliedAhead.erase(lastKnown + 1) > 0) ++lastKnown;
    }

    json http(const std::string &endpoint, json extra, json note) {
        int64_t id = nextRequest++;
        note["endpoint"] = endpoint;
        requests[id] = note;
        extra["type"] = "http";
        extra["request_id"] = id;
        extra["endpoint"] = endpoint;
        return extra;
    }
    void ack(const json &ids, json &out) {
        json acked = json::array();
        for (const json &id : ids) {
            auto it = std::find_if(pending.begin(), pending.end(), [&](const auto &p) { return p.first == id; });
            if (it != pending.end()) pending.erase(it);
            acked.push_back(id);
        }
        if (!acked.empty()) out.push_back({{"type", "persist_outbox_ack"}, {"op_ids", acked}});
    }
    void pendingBatch(json &envs, json &ids) const {
        envs = json::array();
        ids = json::array();
        for (const auto &p : pending) {
            envs.push_back(p.second);
            ids.push_back(p.first);
        }
    }
    void flush(json &out) {
        if (!hasApi || !historyLoaded || !dataSync || opsInFlight || pending.empty()) return;
        json envs, ids;
        pendingBatch(envs, ids);
        opsInFlight = true;
        out.push_back(http("ops", {{"body", {{"envelopes", envs}}}}, {{"op_ids", ids}}));
    }
    void refreshAssets(const std::string &fileId, json &out) {
        if (!hasApi || fileId.empty() || refreshing.count(fileId)) return;
        refreshing.insert(fileId);
        out.push_back(http("courseware_assets", {{"query", {{"file_id", fileId}}}}, {{"file_id", fileId}}));
    }

    json handle(const json &ev) {
        json out = json::array();
        const std::string type = str_of(ev, "type");
        if (type == "configure") {
            const json c = ev.value("config", json::object());
            room = str_of(c, "room_id");
            client = str_of(c, "client_id");
            dataSync = bool_of(c, "data_sync_enable", true);
            checkpointUpload = bool_of(c, "checkpoint_upload_enable", true);
            hasApi = bool_of(c, "has_room_api");
            localPersist = bool_of(c, "local_persistence_enabled");
            liveEnable = bool_of(c, "live_stroke_enable", true);
            liveSingleShotMs = int_of(c, "live_stroke_single_shot_max_ms", 1500);
            int64_t qps = std::max<int64_t>(1, int_of(c, "live_stroke_budget_qps", 8));
            if (liveEnable) out.push_back({{"type", "set_live_stroke_rate"}, {"interval_ms", 1000 / qps}, {"single_shot_max_ms", liveSingleShotMs}});
        } else if (type == "set_data_sync_enable") {
            dataSync = bool_of(ev, "enable", true);
            flush(out);
        } else if (type == "clear_local_persistence") {
            pending.clear();
            out.push_back({{"type", "persist_local_clear"}});
        } else if (type == "local_sync_out") {
            const json env = ev.value("envelope", json::object());
            const std::string opId = str_of(env, "op_id");
            if (!dataSync || opId.empty()) return out;
            pending.emplace_back(opId, env);
            if (localPersist) out.push_back({{"type", "persist_outbox_append"}, {"op_id", opId}, {"envelope", env}});
            out.push_back({{"type", "im_send"}, {"envelopes", json::array({env})}});
            flush(out);
        } else if (type == "local_live_stroke_out") {
            if (liveEnable && dataSync) out.push_back({{"type", "im_send_live_stroke"}, {"envelope", ev.value("envelope", json::object())}});
        } else if (type == "ack_op") {
            ack(json::array({str_of(ev, "op_id")}), out);
        } else if (type == "inbound_im") {
            const json env = ev.value("envelope", json::object());
            applied(int_of(env, "server_seq", 0));
            if (str_of(env, "client_id") == client) ack(json::array({str_of(env, "op_id")}), out);
            else out.push_back({{"type", "bridge_apply_sync"}, {"envelope", env}});
        } else if (type == "inbound_live_stroke") {
            const json env = ev.value("envelope", json::object());
            if (str_of(env, "client_id") == client) return out;
            out.push_back({{"type", "bridge_apply_live_stroke"}, {"envelope", env}, {"now_ms", int_of(ev, "now_ms", now_ms())}});
            out.push_back({{"type", "schedule_live_stroke_prune"}, {"delay_ms", liveSingleShotMs * 2}});
        } else if (type == "live_stroke_prune_due") {
            out.push_back({{"type", "bridge_live_stroke_prune"}, {"now_ms", int_of(ev, "now_ms", now_ms())}});
        } else if (type == "hydrate_outbox") {
            for (const json &r : ev.value("records", json::array())) {
                std::string id = str_of(r, "op_id");
                if (!id.empty() && std::none_of(pending.begin(), pending.end(), [&](const auto &p) { return p.first == id; }))
                    pending.emplace_back(id, r.value("envelope", json::object()));
            }
        } else if (type == "seed_local_checkpoint_seq") {
            lastKnown = std::max(lastKnown, int_of(ev, "checkpoint_seq"));
        } else if (type == "load_local_persistence") {
            if (localPersist) out.push_back({{"type", "persist_local_load"}});
        } else if (type == "begin_join") {
            if (hasApi) out.push_back(http("bootstrap", {{"query", {{"since_seq", lastKnown}}}}, json::object()));
            else historyLoaded = true;
        } else if (type == "begin_reload") {
            if (!hasApi) return out;
            json envs, ids;
            pendingBatch(envs, ids);
            out.push_back(http("sync_reload", {{"body", {{"client_id", client}, {"pending_ops", envs}, {"last_known_seq", lastKnown}}}}, {{"op_ids", ids}}));
        } else if (type == "http_result") {
            auto it = requests.find(int_of(ev, "request_id", -1));
            if (it == requests.end()) return out;
            json note = it->second;
            requests.erase(it);
            const std::string endpoint = str_of(note, "endpoint");
            const bool ok = bool_of(ev, "ok");
            const json body = ev.value("body", json::object());
            if (endpoint == "bootstrap" || endpoint == "sync_reload") {
                if (ok) {
                    lastKnown = std::max(int_of(body, "last_server_seq", lastKnown), int_of(body, "checkpoint_seq", 0));
                    historyLoaded = true;
                    // The join's result is taken outside the command loop; its pending ops go out
                    // with the next batch that runs (plan_board_prefetch after the bootstrap).
                    if (endpoint == "sync_reload") {
                        ack(note.value("op_ids", json::array()), out);
                        flush(out);
                    }
                }
            } else if (endpoint == "ops") {
                opsInFlight = false;
                if (ok) {
                    ack(note.value("op_ids", json::array()), out);
                    for (const json &a : body.value("acks", json::array())) applied(int_of(a, "server_seq", 0));
                    // What was queued while this batch was in flight goes out now.
                    flush(out);
                    // Each accepted batch of strokes is followed by a workspace checkpoint.
                    if (checkpointUpload || localPersist) out.push_back({{"type", "request_workspace_export"}});
                } else if (int_of(ev, "status", 0) != 401 && int_of(ev, "status", 0) != 403) {
                    out.push_back({{"type", "schedule_timer"}, {"kind", "ops_retry"}, {"delay_ms", 1000}});
                }
                return out;
            } else if (endpoint == "courseware_assets") {
                const std::string fileId = str_of(note, "file_id");
                refreshing.erase(fileId);
                if (ok && body.contains("file")) {
                    out.push_back({{"type", "bridge_refresh_courseware"}, {"file", body["file"]}});
                    int64_t ttl = int_of(body, "assetUrlExpiresIn", 0);
                    if (ttl > 0) out.push_back({{"type", "schedule_courseware_asset_refresh"}, {"file_id", fileId}, {"delay_ms", ttl * 800}});
                } else if (!ok) {
                    out.push_back({{"type", "warn"}, {"message", "courseware asset refresh failed: " + str_of(ev, "error")}});
                }
                return out;
            }
        } else if (type == "timer" || type == "resume_ops_flush" || type == "plan_board_prefetch") {
            // After a bootstrap the local ops still pending are applied again on top of the room.
            if (type == "plan_board_prefetch")
                for (const auto &p : pending) out.push_back({{"type", "bridge_apply_sync"}, {"envelope", p.second}});
            // The pending ops are sent (again) once history is loaded.
            flush(out);
        } else if (type == "workspace_export") {
            json ws = ev.value("workspace", json::object());
            ws["checkpoint_seq"] = lastKnown;
            ++localCheckpointSeq;
            if (localPersist) out.push_back({{"type", "persist_checkpoint"}, {"workspace", ws}, {"local_checkpoint_seq", localCheckpointSeq}});
            if (hasApi && checkpointUpload) out.push_back(http("checkpoints", {{"body", {{"workspace", ws}}}}, json::object()));
        } else if (type == "courseware_asset_failed") {
            std::string url = str_of(ev, "url"), reason = str_of(ev, "reason");
            if (needs_refresh(url, reason, static_cast<int>(int_of(ev, "status", -1))))
                refreshAssets(str_of(ev, "file_id"), out);
        } else if (type == "courseware_asset_refresh_due") {
            refreshAssets(str_of(ev, "file_id"), out);
        } else if (type == "courseware_asset_refreshed") {
            out.push_back({{"type", "schedule_courseware_asset_refresh"}, {"file_id", str_of(ev, "file_id")}, {"delay_ms", int_of(ev, "expires_in_seconds") * 800}});
        } else if (type == "destroy") {
            if (localPersist) out.push_back({{"type", "persist_local_flush"}});
        }
        return out;
    }
};

// ----- action reporter runtime -----
struct ActionReporter {
    bool enabled = false, inFlight = false, scheduled = false;
    size_t batchSize = 50;
    int64_t intervalMs = 5000;
    std::deque<json> queue;
    std::vector<json> batch;

    json send() {
        batch.assign(queue.begin(), queue.begin() + static_cast<long>(std::min(batchSize, queue.size())));
        queue.erase(queue.begin(), queue.begin() + static_cast<long>(batch.size()));
        inFlight = true;
        scheduled = false;
        return {{"type", "http_report_actions"}, {"events", batch}};
    }
    json handle(const json &ev) {
        json out = json::array();
        const std::string type = str_of(ev, "type");
        if (type == "configure") {
            const json c = ev.value("config", json::object());
            enabled = bool_of(c, "enabled");
            batchSize = static_cast<size_t>(std::max<int64_t>(1, int_of(c, "batch_size", 50)));
            intervalMs = std::max<int64_t>(0, int_of(c, "flush_interval_ms", 5000));
            if (!enabled) {
                queue.clear();
                scheduled = false;
                out.push_back({{"type", "cancel_flush"}});
            }
        } else if (type == "enqueue") {
            if (!enabled) return out;
            queue.push_back(ev.value("event", json::object()));
            if (queue.size() > 1000) queue.pop_front();
            if (!inFlight && queue.size() >= batchSize) out.push_back(send());
            else if (!scheduled) {
                scheduled = true;
                out.push_back({{"type", "schedule_flush"}, {"delay_ms", intervalMs}});
            }
        } else if (type == "timer") {
            scheduled = false;
            if (enabled && !inFlight && !queue.empty()) out.push_back(send());
        } else if (type == "flush_result") {
            inFlight = false;
            if (!bool_of(ev, "ok")) queue.insert(queue.begin(), batch.begin(), batch.end());
            batch.clear();
            if (enabled && !queue.empty() && !scheduled) {
                scheduled = true;
                out.push_back({{"type", "schedule_flush"}, {"delay_ms", intervalMs}});
            }
        }
        return out;
    }
};

// ----- telemetry -----
struct Telemetry {
    std::string sid, board, user, client;
    size_t capacity;
    int level = 3;
    int64_t clientSeq = 0;
    std::deque<std::string> recent;
    std::mutex mutex;

    void remember(const std::string &line) {
        recent.push_back(line);
        while (recent.size() > capacity) recent.pop_front();
    }
    json event(const std::string &action, const std::string &phase, int lvl, const json &result, const json &detail, int64_t at, const char *source) {
        ++clientSeq;
        json ev = {{"schemaVersion", 1}, {"eventId", sid + "-" + std::to_string(clientSeq)}, {"sessionId", sid},
                   {"clientSeq", clientSeq}, {"occurredAt", at}, {"source", source}, {"action", action},
                   {"phase", phase}, {"level", lvl}, {"boardId", board}};
        if (!result.is_null()) ev["result"] = result;
        if (detail.is_object() && !detail.empty()) ev["detail"] = detail;
        return ev;
    }
};

}  // namespace

void engine_log(int level, const std::string &line) {
    std::lock_guard<std::mutex> lock(logMutex);
    if (logCallback != nullptr && level <= logLevel) logCallback(line.c_str(), static_cast<int>(line.size()));
}

extern "C" {

void wb_log_set_level(int level) {
    std::lock_guard<std::mutex> lock(logMutex);
    logLevel = level;
}

void wb_log_set_callback(log_cb cb) {
    std::lock_guard<std::mutex> lock(logMutex);
    logCallback = cb;
}

// ----- sync runtime -----
SyncRuntime *wb_sync_runtime_create() { return new SyncRuntime(); }
void wb_sync_runtime_destroy(SyncRuntime *rt) { delete rt; }
char *wb_sync_runtime_handle_json(SyncRuntime *rt, const char *event) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        if (rt == nullptr) return nullptr;
        return dup_json(rt->handle(parse_or_null(event)));
    });
}
int wb_sync_runtime_history_loaded(SyncRuntime *rt) { return rt != nullptr && rt->historyLoaded ? 1 : 0; }
int64_t wb_sync_runtime_last_known_seq(SyncRuntime *rt) { return rt == nullptr ? 0 : rt->lastKnown; }
int wb_sync_runtime_pending_count(SyncRuntime *rt) { return rt == nullptr ? 0 : static_cast<int>(rt->pending.size()); }

// ----- sync policy -----
char *wb_sync_constants_json() {
    return dup_json({{"compaction_retry_attempts", 3}, {"courseware_refresh_http_timeout_ms", 15000}, {"sync_envelope_schema_version", 1}});
}

char *wb_sync_merge_bootstrap_page_json(const char *aggregate_json, const char *page_json, int64_t previous_cursor,
                                         int page_count, int64_t expected_server_seq) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        json page = parse_or_null(page_json);
        if (!page.is_object()) return nullptr;
        json agg = aggregate_json ? parse_or_null(aggregate_json) : json();
        if (!agg.is_object()) agg = {{"workspace", page.value("workspace", json())}, {"checkpoint_seq", int_of(page, "checkpoint_seq")}, {"tail", json::array()}};
        for (const json &env : page.value("tail", json::array())) {
            int64_t seq = int_of(env, "server_seq", expected_server_seq);
            // Entries already merged from an earlier page are skipped.
            if (seq < expected_server_seq) continue;
            agg["tail"].push_back(env);
            expected_server_seq = seq + 1;
        }
        bool hasMore = bool_of(page, "has_more");
        json next = page.value("next_since_seq", json());
        // A page that asks for more without moving its cursor forward would repeat forever.
        if (hasMore && next.is_number() && next.get<int64_t>() <= previous_cursor) return nullptr;
        return dup_json({{"aggregate_json", agg.dump()}, {"has_more", hasMore}, {"previous_cursor", next.is_number() ? next.get<int64_t>() : previous_cursor},
                         {"page_count", page_count + 1}, {"expected_server_seq", expected_server_seq}, {"next_since_seq", next}});
    });
}

char *wb_sync_resolve_server_host_json(const char *input_json) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        json in = parse_or_null(input_json);
        std::string host;
        std::string custom = str_of(in, "custom_server_host");
        custom.erase(0, custom.find_first_not_of(" \t"));
        custom.erase(custom.find_last_not_of(" \t") + 1);
        if (!custom.empty()) {
            host = custom;
        } else {
            std::string env = str_of(in, "server_environment");
            env.erase(0, env.find_first_not_of(" \t"));
            env.erase(env.find_last_not_of(" \t") + 1);
            std::transform(env.begin(), env.end(), env.begin(), ::tolower);
            std::string alias = str_of(in.value("env_aliases", json::object()), env.c_str());
            if (!alias.empty()) host = str_of(in.value("hosts", json::object()), alias.c_str());
            else if (bool_of(in, "im_transport")) host = str_of(in.value("hosts", json::object()), str_of(in, "default_environment").c_str());
        }
        return dup_json({{"host", host}});
    });
}

int64_t wb_sync_compaction_retry_delay_ms(int attempt) { return attempt >= 0 && attempt < 3 ? 200LL << attempt : -1; }

char *wb_sync_classify_http_error(int status) {
    if (status == 401 || status == 403) return dup_string("auth");
    if (status == 404) return dup_string("not_found");
    if (status == 409) return dup_string("conflict");
    if (status >= 400 && status < 500) return dup_string("client");
    return dup_string("transient");
}

char *wb_sync_plan_courseware_asset_refresh_json(const char *bootstrap_json) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        json boot = parse_or_null(bootstrap_json);
        if (!boot.is_object()) return nullptr;
        json blocking = json::array(), deferred = json::array(), firstPage;
        json *files = files_of(boot);
        std::string current = boot["workspace"].is_object() ? str_of(boot["workspace"], "current_board_id") : "";
        if (files != nullptr) {
            json batch = json::array();
            for (const json &f : *files) {
                const json ids = f.value("board_ids", json::array());
                auto at = std::find(ids.begin(), ids.end(), json(current));
                const json pages = f.value("pages", json::array());
                bool stale = std::any_of(pages.begin(), pages.end(), [](const json &p) {
                    std::string url = str_of(p, "url", str_of(p, "src"));
                    return !url.empty() && !has_access_credential(url);
                });
                if (at != ids.end()) {
                    size_t index = static_cast<size_t>(at - ids.begin());
                    if (index < pages.size())
                        firstPage = {{"file_id", f["file_id"]}, {"url", str_of(pages[index], "url", str_of(pages[index], "src"))},
                                     {"format", str_of(pages[index], "format")}, {"page_index", index}};
                    if (stale) blocking.push_back(f["file_id"]);
                } else if (stale) {
                    batch.push_back(f["file_id"]);
                    if (batch.size() == 4) { deferred.push_back(batch); batch = json::array(); }
                }
            }
            if (!batch.empty()) deferred.push_back(batch);
        }
        bool prefetch = firstPage.is_object() && blocking.empty();
        return dup_json({{"blocking_file_ids", blocking}, {"deferred_batches", deferred}, {"blocking_timeout_ms", 3000},
                         {"http_timeout_ms", 15000}, {"first_page", firstPage}, {"overlap_prefetch", true}, {"prefetch_first_page", prefetch}});
    });
}

char *wb_sync_apply_courseware_asset_refresh_json(const char *bootstrap_json, const char *refreshed_json) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        json boot = parse_or_null(bootstrap_json), refreshed = parse_or_null(refreshed_json);
        if (!boot.is_object()) return nullptr;
        if (json *files = files_of(boot))
            for (json &f : *files)
                for (const json &r : refreshed.is_array() ? refreshed : json::array())
                    if (str_of(r, "file_id") == str_of(f, "file_id") && r.contains("pages")) f["pages"] = r["pages"];
        return dup_json(boot);
    });
}

char *wb_sync_rewrite_courseware_content_urls_json(const char *bootstrap_json, const char *base, const char *room) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        json boot = parse_or_null(bootstrap_json);
        if (!boot.is_object()) return nullptr;
        if (json *files = files_of(boot))
            for (json &f : *files) rewrite_file_urls(f, base, room);
        return dup_json(boot);
    });
}

char *wb_sync_rewrite_courseware_file_content_urls_json(const char *file_json, const char *base, const char *room) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        json file = parse_or_null(file_json);
        if (!file.is_object()) return nullptr;
        rewrite_file_urls(file, base, room);
        return dup_json(file);
    });
}

int wb_sync_is_expired_courseware_asset(const char *url, const char *reason, int status) { return expired_asset(url, reason, status) ? 1 : 0; }
int wb_sync_courseware_asset_url_has_access_credential(const char *url) { return has_access_credential(url) ? 1 : 0; }
int wb_sync_needs_courseware_asset_refresh(const char *url, const char *reason, int status) { return needs_refresh(url, reason, status) ? 1 : 0; }
int wb_sync_is_waiting_for_signed_url(const char *reason) { return waiting_for_signed_url(reason) ? 1 : 0; }

char *wb_sync_build_outbox_record_json(const char *room, const char *client, const char *envelope_json, int64_t now) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        json env = parse_or_null(envelope_json);
        if (!env.is_object() || str_of(env, "op_id").empty()) return nullptr;
        return dup_json({{"op_id", env["op_id"]}, {"room_id", room}, {"client_id", client}, {"envelope", env},
                         {"server_ack", false}, {"created_at", now}, {"im_dispatched_at", nullptr}});
    });
}

char *wb_sync_plan_prune_acked_json(const char *records_json, const char *room, int64_t now, int64_t max_age, int max_count) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        json records = parse_or_null(records_json);
        if (!records.is_array()) return nullptr;
        std::vector<json> acked;
        for (const json &r : records)
            if (str_of(r, "room_id") == room && bool_of(r, "server_ack")) acked.push_back(r);
        std::sort(acked.begin(), acked.end(), [](const json &a, const json &b) { return int_of(a, "created_at") > int_of(b, "created_at"); });
        json drop = json::array();
        for (size_t i = 0; i < acked.size(); ++i) {
            bool tooOld = max_age >= 0 && now - int_of(acked[i], "created_at") > max_age;
            bool tooMany = max_count >= 0 && i >= static_cast<size_t>(max_count);
            if (tooOld || tooMany) drop.push_back(acked[i]["op_id"]);
        }
        return dup_json({{"drop_op_ids", drop}});
    });
}

// ----- licence: the stand-in verifier refuses every licence -----
char *wb_license_verify_json(const char *input_json) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        json in = parse_or_null(input_json);
        std::string license = str_of(in, "license");
        if (license.empty()) return dup_json({{"ok", false}, {"code", "missing"}, {"message", "license is required"}});
        if (license.rfind("DKLIC1.", 0) != 0) return dup_json({{"ok", false}, {"code", "malformed"}, {"message", "license is not in DKLIC1 form"}});
        return dup_json({{"ok", false}, {"code", "signature_invalid"}, {"message", "license signature cannot be verified"}});
    });
}

// ----- action reporter runtime -----
ActionReporter *wb_action_reporter_create() { return new ActionReporter(); }
void wb_action_reporter_destroy(ActionReporter *r) { delete r; }
char *wb_action_reporter_handle_json(ActionReporter *r, const char *event) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        if (r == nullptr) return nullptr;
        return dup_json(r->handle(parse_or_null(event)));
    });
}

// ----- telemetry -----
Telemetry *wb_telemetry_create(const char *sid, const char *board, const char *user, const char *client, int capacity) {
    auto *t = new Telemetry();
    t->sid = sid ? sid : "";
    t->board = board ? board : "";
    t->user = user ? user : "";
    t->client = client ? client : "";
    t->capacity = static_cast<size_t>(std::max(1, capacity));
    return t;
}
void wb_telemetry_destroy(Telemetry *t) { delete t; }
void wb_telemetry_set_level(Telemetry *t, int level) {
    if (t != nullptr) t->level = level;
}
void wb_telemetry_clear(Telemetry *t) {
    if (t == nullptr) return;
    std::lock_guard<std::mutex> lock(t->mutex);
    t->recent.clear();
}
char *wb_telemetry_recent_json(Telemetry *t) {
    if (t == nullptr) return nullptr;
    std::lock_guard<std::mutex> lock(t->mutex);
    return dup_json(json(std::vector<std::string>(t->recent.begin(), t->recent.end())));
}
char *wb_telemetry_ingest_line_json(Telemetry *t, const char *line) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        if (t == nullptr || line == nullptr) return nullptr;
        std::lock_guard<std::mutex> lock(t->mutex);
        t->remember(line);
        json parsed = parse_or_null(line);
        if (!parsed.is_object() || str_of(parsed, "action").empty()) return dup_string("null");
        int lvl = static_cast<int>(int_of(parsed, "level", 4));
        if (lvl > t->level) return dup_string("null");
        json detail = parsed;
        for (const char *k : {"action", "phase", "level", "result"}) detail.erase(k);
        return dup_json(t->event(str_of(parsed, "action"), str_of(parsed, "phase"), lvl, parsed.value("result", json()), detail, now_ms(), "core"));
    });
}
char *wb_telemetry_action_json(Telemetry *t, const char *action, const char *phase, int level, const char *result,
                               const char *detail_json, int64_t now) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        if (t == nullptr) return nullptr;
        std::lock_guard<std::mutex> lock(t->mutex);
        if (level > t->level) return dup_json({{"skipped", true}});
        json detail = detail_json ? parse_or_null(detail_json) : json();
        std::string line = "[BrideRia] " + std::string(action) + " " + phase + (result ? std::string(" ") + result : "") +
                           (detail.is_object() ? " " + detail.dump() : "");
        t->remember(line);
        return dup_json({{"line", line}, {"event", t->event(action, phase, level, result ? json(result) : json(), detail, now, "sdk")}});
    });
}

// ----- scene retention: frames are whole, so they pass through -----
// The handle only marks a live retention; it keeps no scene of its own.
struct SceneRetention {};
SceneRetention *wb_scene_retention_create() { return new SceneRetention(); }
void wb_scene_retention_destroy(SceneRetention *r) { delete r; }
void wb_scene_retention_reset(SceneRetention *) {}
char *wb_scene_retention_materialize_json(SceneRetention *r, const char *frame_json) {
    return guarded<char *>(static_cast<char *>(nullptr), [&]() -> char * {
        json frame = parse_or_null(frame_json);
        if (r == nullptr || !frame.is_object()) return nullptr;
        return dup_json({{"frame", frame}});
    });
}

}  // extern "C"
