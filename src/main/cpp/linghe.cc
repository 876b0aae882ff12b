// liblinghe: the native engine behind NativeCore, over Debian's librime.
//
// One process-wide Rime instance serves every session: it is set up by the first create() with the
// shared tree that RimeResourceInstaller installed (prebuilt tables and schemas under build/) and
// the user directory. Each session holds a Rime session and switches between the 26-key schema
// (private_pinyin) and the nine-key one (private_nine, the same dictionary spelled in digits).
// Phrases the user teaches, pins or forgets live in this library's own store, learning.tsv in the
// user directory, and are listed before Rime's candidates; nine-key paths the user chose are
// remembered in nine-paths.tsv beside it.
#include <jni.h>
#include <rime_api.h>

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <cstring>
#include <fstream>
#include <map>
#include <mutex>
#include <set>
#include <sstream>
#include <string>
#include <vector>

namespace {

using Row = std::vector<std::string>;

struct Learned {
  long count = 0;
  bool pinned = false;
  bool deleted = false;
};

struct Session {
  RimeSessionId id = 0;
  bool chinese = true;
  bool full = true;
  int filter = 0;
  size_t confirmed = 0;        // input characters consumed by partial choices
  std::string confirmedText;   // their text, ahead of the remaining composition
  std::string commit;          // text committed and not yet taken by draft()
  std::string lastInput;
};

RimeApi* rime = nullptr;
std::mutex lock;
std::string sharedDir, userDir;
std::map<std::string, Learned> learned;            // key: reading '\t' text
std::map<std::string, std::map<std::string, long>> paths;  // digits -> reading '\t' text -> count
std::map<std::string, RimeSessionId> scratch;       // schema -> session for query()

const char* kPinyin = "private_pinyin";
const char* kNine = "private_nine";

// ---- strings ----------------------------------------------------------------------------
std::string utf8(JNIEnv* env, jstring value) {
  if (!value) return "";
  const jchar* chars = env->GetStringChars(value, nullptr);
  jsize n = env->GetStringLength(value);
  std::string out;
  for (jsize i = 0; i < n; i++) {
    uint32_t c = chars[i];
    if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000)
      c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
    if (c < 0x80) out += char(c);
    else if (c < 0x800) { out += char(0xC0 | c >> 6); out += char(0x80 | (c & 63)); }
    else if (c < 0x10000) { out += char(0xE0 | c >> 12); out += char(0x80 | (c >> 6 & 63)); out += char(0x80 | (c & 63)); }
    else { out += char(0xF0 | c >> 18); out += char(0x80 | (c >> 12 & 63)); out += char(0x80 | (c >> 6 & 63)); out += char(0x80 | (c & 63)); }
  }
  env->ReleaseStringChars(value, chars);
  return out;
}

std::vector<uint32_t> codepoints(const std::string& s) {
  std::vector<uint32_t> out;
  for (size_t i = 0; i < s.size();) {
    unsigned char c = s[i];
    int len = c < 0x80 ? 1 : c < 0xE0 ? 2 : c < 0xF0 ? 3 : 4;
    uint32_t v = len == 1 ? c : len == 2 ? c & 31 : len == 3 ? c & 15 : c & 7;
    for (int k = 1; k < len && i + k < s.size(); k++) v = v << 6 | (s[i + k] & 63);
    out.push_back(v);
    i += len;
  }
  return out;
}

jstring java(JNIEnv* env, const std::string& s) {
  std::vector<jchar> units;
  for (uint32_t c : codepoints(s)) {
    if (c >= 0x10000) { c -= 0x10000; units.push_back(jchar(0xD800 + (c >> 10))); units.push_back(jchar(0xDC00 + (c & 1023))); }
    else units.push_back(jchar(c));
  }
  return env->NewString(units.data(), jsize(units.size()));
}

jobjectArray strings(JNIEnv* env, const Row& row) {
  jobjectArray out = env->NewObjectArray(jsize(row.size()), env->FindClass("java/lang/String"), nullptr);
  for (size_t i = 0; i < row.size(); i++) {
    jstring s = java(env, row[i]);
    env->SetObjectArrayElement(out, jsize(i), s);
    env->DeleteLocalRef(s);
  }
  return out;
}

jobjectArray table(JNIEnv* env, const std::vector<Row>& rows) {
  jobjectArray out = env->NewObjectArray(jsize(rows.size()), env->FindClass("[Ljava/lang/String;"), nullptr);
  for (size_t i = 0; i < rows.size(); i++) {
    jobjectArray row = strings(env, rows[i]);
    env->SetObjectArrayElement(out, jsize(i), row);
    env->DeleteLocalRef(row);
  }
  return out;
}

// Letters to the nine-key digits: abc 2, def 3, ghi 4, jkl 5, mno 6, pqrs 7, tuv 8, wxyz 9.
std::string nineCode(const std::string& reading) {
  static const char* keys = "22233344455566677778889999";
  std::string out;
  for (char c : reading)
    if (c >= 'a' && c <= 'z') out += keys[c - 'a'];
    else if (c != ' ' && c != '\'') return "";
  return out;
}

std::string letters(const std::string& reading) {
  std::string out;
  for (char c : reading) if (c != ' ' && c != '\'') out += c;
  return out;
}

std::vector<std::string> split(const std::string& s, char by) {
  std::vector<std::string> out;
  std::string part;
  std::istringstream in(s);
  while (std::getline(in, part, by)) out.push_back(part);
  return out;
}

std::vector<std::string> syllablesOf(const std::string& reading) {
  std::vector<std::string> out;
  std::string part;
  for (char c : reading + " ")
    if (c == ' ' || c == '\'') { if (!part.empty()) out.push_back(part); part.clear(); }
    else part += c;
  return out;
}

// How much of input the reading covers from its start: a syllable may be typed in full or cut to
// its first letters (an abbreviation); in nine-key input each letter is its digit.
size_t covered(const std::string& input, const std::string& reading, bool nine) {
  size_t at = 0;
  for (const std::string& syllable : syllablesOf(reading)) {
    while (at < input.size() && input[at] == '\'') at++;
    std::string code = nine ? nineCode(syllable) : syllable;
    size_t k = 0;
    while (k < code.size() && at + k < input.size() && input[at + k] == code[k]) k++;
    if (k == 0) break;
    at += k;
  }
  return at;
}

// ---- the stores ----------------------------------------------------------------------------
void loadStores() {
  learned.clear();
  paths.clear();
  std::ifstream in(userDir + "/learning.tsv");
  for (std::string line; std::getline(in, line);) {
    std::vector<std::string> f = split(line, '\t');
    if (f.size() < 5) continue;
    Learned& e = learned[f[0] + "\t" + f[1]];
    e.count = std::atol(f[2].c_str());
    e.pinned = f[3] == "1";
    e.deleted = f[4] == "1";
  }
  std::ifstream nine(userDir + "/nine-paths.tsv");
  for (std::string line; std::getline(nine, line);) {
    std::vector<std::string> f = split(line, '\t');
    if (f.size() == 4) paths[f[0]][f[1] + "\t" + f[2]] = std::atol(f[3].c_str());
  }
}

bool writeFile(const std::string& path, const std::string& body) {
  std::string temp = path + ".new";
  {
    std::ofstream out(temp, std::ios::trunc);
    if (!out) return false;
    out << body;
    if (!out.good()) return false;
  }
  return std::rename(temp.c_str(), path.c_str()) == 0;
}

std::string learningText() {
  std::string body;
  for (auto& [key, e] : learned)
    body += key + "\t" + std::to_string(e.count) + "\t" + (e.pinned ? "1" : "0") + "\t" + (e.deleted ? "1" : "0") + "\n";
  return body;
}

bool saveLearning() { return !userDir.empty() && writeFile(userDir + "/learning.tsv", learningText()); }

bool savePaths() {
  std::string body;
  for (auto& [digits, choices] : paths)
    for (auto& [key, count] : choices) body += digits + "\t" + key + "\t" + std::to_string(count) + "\n";
  return writeFile(userDir + "/nine-paths.tsv", body);
}

std::string canonicalReading(const std::string& pinyin) {
  std::string out;
  for (const std::string& s : syllablesOf(pinyin)) out += (out.empty() ? "" : " ") + s;
  return out;
}

// ---- Rime ----------------------------------------------------------------------------------
// A create() with other directories (another user profile, a reinstalled tree) restarts Rime on them;
// sessions of the old directories end.
bool setUp(const std::string& shared, const std::string& user) {
  if (rime && sharedDir == shared && userDir == user) { loadStores(); return true; }  // as a reset may have left them
  static std::string build;
  bool first = !rime;
  if (rime) { rime->cleanup_all_sessions(); rime->finalize(); scratch.clear(); }
  sharedDir = shared;
  userDir = user;
  build = shared + "/build";
  rime = rime_get_api();
  RIME_STRUCT(RimeTraits, traits);
  traits.shared_data_dir = sharedDir.c_str();
  traits.user_data_dir = userDir.c_str();
  traits.prebuilt_data_dir = build.c_str();
  traits.staging_dir = build.c_str();
  traits.distribution_name = "Linghe";
  traits.distribution_code_name = "linghe";
  traits.distribution_version = "1";
  traits.app_name = "rime.linghe";
  traits.min_log_level = 3;
  if (first) rime->setup(&traits);
  rime->initialize(&traits);
  loadStores();
  return true;
}

RimeSessionId scratchFor(const char* schema) {
  RimeSessionId& id = scratch[schema];
  if (!id || !rime->find_session(id)) {
    id = rime->create_session();
    rime->select_schema(id, schema);
    rime->set_option(id, "zh_simp", True);
  }
  return id;
}

std::vector<Row> menu(RimeSessionId id, size_t from, size_t limit) {
  std::vector<Row> rows;
  RimeCandidateListIterator it = {0};
  if (!rime->candidate_list_begin(id, &it)) return rows;
  while (rime->candidate_list_next(&it) && rows.size() < limit) {
    if (size_t(it.index) < from) continue;
    rows.push_back({std::to_string(it.index), it.candidate.text ? it.candidate.text : "",
                    it.candidate.comment ? it.candidate.comment : ""});
  }
  rime->candidate_list_end(&it);
  return rows;
}

void typeInto(RimeSessionId id, const std::string& input) {
  rime->clear_composition(id);
  for (char c : input) rime->process_key(id, (unsigned char) c, 0);
}

std::vector<Row> lookup(const std::string& input, bool nine, size_t limit) {
  RimeSessionId id = scratchFor(nine ? kNine : kPinyin);
  typeInto(id, input);
  std::vector<Row> rows = menu(id, 0, limit);
  rime->clear_composition(id);
  return rows;
}

std::string takeCommit(Session* s) {
  RIME_STRUCT(RimeCommit, commit);
  if (rime->get_commit(s->id, &commit)) {
    if (commit.text) s->commit += commit.text;
    rime->free_commit(&commit);
  }
  return s->commit;
}

std::string input(Session* s) {
  const char* text = rime->get_input(s->id);
  return text ? text : "";
}

bool pending(Session* s) { return !input(s).empty(); }

std::string preedit(Session* s) {
  RIME_STRUCT(RimeContext, context);
  std::string out;
  if (rime->get_context(s->id, &context)) {
    if (context.composition.preedit) out = context.composition.preedit;
    rime->free_context(&context);
  }
  return out;
}

// The learned phrases, pinned first then by count, whose reading spells the remaining input.
std::vector<Row> learnedRows(const std::string& rest, bool nine) {
  std::vector<std::pair<std::pair<bool, long>, Row>> found;
  for (auto& [key, e] : learned) {
    if (e.deleted) continue;
    size_t tab = key.find('\t');
    std::string reading = key.substr(0, tab);
    std::string code = nine ? nineCode(reading) : letters(reading);
    if (!rest.empty() && code == letters(rest))
      found.push_back({{e.pinned, e.count}, {"custom:" + key.substr(tab + 1), key.substr(tab + 1), reading}});
  }
  std::stable_sort(found.begin(), found.end(), [](auto& a, auto& b) { return a.first > b.first; });
  std::vector<Row> rows;
  for (auto& f : found) rows.push_back(f.second);
  return rows;
}

bool forgotten(const std::string& reading, const std::string& text) {
  auto it = learned.find(canonicalReading(reading) + "\t" + text);
  return it != learned.end() && it->second.deleted;
}

Session* of(jlong session) { return reinterpret_cast<Session*>(session); }

}  // namespace

#define NATIVE(type, name) extern "C" JNIEXPORT type JNICALL Java_live_linghe_privateinput_NativeCore_##name

NATIVE(jlong, create)(JNIEnv* env, jclass, jstring shared, jstring user) {
  std::lock_guard<std::mutex> guard(lock);
  if (!setUp(utf8(env, shared), utf8(env, user))) return 0;
  Session* s = new Session();
  s->id = rime->create_session();
  if (!s->id || !rime->select_schema(s->id, kPinyin)) { delete s; return 0; }
  rime->set_option(s->id, "zh_simp", True);
  return reinterpret_cast<jlong>(s);
}

NATIVE(void, destroy)(JNIEnv*, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  if (Session* s = of(session)) { rime->destroy_session(s->id); delete s; }
}

NATIVE(void, mode)(JNIEnv*, jclass, jlong session, jboolean chinese, jboolean full) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (!s) return;
  if (s->full != bool(full)) {
    rime->select_schema(s->id, full ? kPinyin : kNine);
    rime->set_option(s->id, "zh_simp", True);
  }
  s->chinese = chinese;
  s->full = full;
  rime->set_option(s->id, "ascii_mode", !chinese);
  rime->clear_composition(s->id);
  s->confirmed = 0;
  s->confirmedText.clear();
}

NATIVE(void, key)(JNIEnv*, jclass, jlong session, jint codePoint) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (!s) return;
  if (!rime->process_key(s->id, codePoint, 0) && codePoint < 0x80) s->commit += char(codePoint);
  takeCommit(s);
  if (!pending(s)) { s->confirmed = 0; s->confirmedText.clear(); }
}

NATIVE(void, filter)(JNIEnv*, jclass, jlong session, jint keyMask) {
  std::lock_guard<std::mutex> guard(lock);
  if (Session* s = of(session)) s->filter = keyMask;
}

static bool textAllowed(const std::string& text);

// One more use of a phrase: it is no longer forgotten and its count grows, so it leads the
// candidates for its reading. Returns the stored record, or null for an unfit reading or text.
static Learned* learn(const std::string& pinyin, const std::string& text) {
  std::string reading = canonicalReading(pinyin);
  if (reading.empty() || !textAllowed(text)) return nullptr;
  Learned& e = learned[reading + "\t" + text];
  e.deleted = false;
  e.count++;
  return &e;
}

// A chosen candidate is learned.
static void chosen(Session* s, const std::string& text, const std::string& reading, const std::string& before) {
  takeCommit(s);
  if (learn(reading, text)) saveLearning();
  if (pending(s)) {
    s->confirmed += covered(before.substr(std::min(s->confirmed, before.size())), reading, !s->full);
    s->confirmedText += text;
  } else {
    s->confirmed = 0;
    s->confirmedText.clear();
    s->filter = 0;
  }
}

NATIVE(jboolean, moveCursor)(JNIEnv*, jclass, jlong session, jint delta) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (!s || !pending(s)) return false;
  size_t before = rime->get_caret_pos(s->id);
  long target = long(before) + delta;
  target = std::max(0L, std::min(target, long(input(s).size())));
  rime->set_caret_pos(s->id, size_t(target));
  return rime->get_caret_pos(s->id) != before;
}

// The session's candidates from position from: the learned phrases that spell the whole remaining
// input, then Rime's (without the texts already listed, the forgotten ones and those the initials
// filter drops). Each row is {position, text, reading, Rime's index or -1}; the position is the
// global index that choose() takes.
static std::vector<Row> candidates(Session* s, size_t from, size_t limit) {
  std::string in = input(s);
  std::string rest = in.substr(std::min(s->confirmed, in.size()));
  std::vector<Row> rows = s->confirmed == 0 ? learnedRows(rest, !s->full) : std::vector<Row>();
  std::set<std::string> listed;
  for (Row& row : rows) { listed.insert(row[1]); row[0] = "-1"; }
  for (Row& row : menu(s->id, 0, from + limit + rows.size())) {
    if (forgotten(row[2], row[1]) || listed.count(row[1])) continue;
    if (s->filter) {
      std::string first = row[2].empty() ? "" : syllablesOf(row[2]).front();
      if (first.empty() || !(s->filter >> (first[0] - 'a') & 1)) continue;
    }
    rows.push_back(row);
  }
  for (size_t i = 0; i < rows.size(); i++) rows[i] = {std::to_string(i), rows[i][1], rows[i][2], rows[i][0]};
  if (from >= rows.size()) return {};
  rows.erase(rows.begin(), rows.begin() + long(from));
  if (rows.size() > limit) rows.resize(limit);
  return rows;
}

static std::vector<Row> shown(std::vector<Row> rows) {
  for (Row& row : rows) row.resize(3);
  return rows;
}

static bool pick(Session* s, size_t position) {
  if (!pending(s)) return false;
  std::string before = input(s);
  std::vector<Row> row = candidates(s, position, 1);
  if (row.empty()) return false;
  if (row[0][3] == "-1") {  // a learned phrase spells all the input left: commit it whole
    s->commit += s->confirmedText + row[0][1];
    rime->clear_composition(s->id);
  } else if (!rime->select_candidate(s->id, std::stoul(row[0][3]))) {
    return false;
  }
  chosen(s, row[0][1], row[0][2], before);
  return true;
}

NATIVE(void, choose)(JNIEnv*, jclass, jlong session, jlong globalIndex) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (s && globalIndex >= 0) pick(s, size_t(globalIndex));
}

NATIVE(jboolean, acceptFirst)(JNIEnv*, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  return s && pick(s, 0);
}

NATIVE(void, delete)(JNIEnv*, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (!s) return;
  rime->process_key(s->id, 0xff08, 0);  // BackSpace
  if (!pending(s)) { s->confirmed = 0; s->confirmedText.clear(); s->filter = 0; }
  else s->confirmed = std::min(s->confirmed, input(s).size());
}

NATIVE(void, clear)(JNIEnv*, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (!s) return;
  rime->clear_composition(s->id);
  s->confirmed = 0;
  s->confirmedText.clear();
  s->filter = 0;
  s->commit.clear();
}

// {committed text not yet taken, composition as shown, raw input}; taking clears the commit.
NATIVE(jobjectArray, draft)(JNIEnv* env, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (!s) return strings(env, {"", "", ""});
  std::string commit = takeCommit(s);
  s->commit.clear();
  return strings(env, {commit, pending(s) ? preedit(s) : "", input(s)});
}

NATIVE(jboolean, hasPending)(JNIEnv*, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  return s && pending(s);
}

NATIVE(jstring, readableDraft)(JNIEnv* env, jclass, jlong session, jstring pendingComposition) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (!s || !pending(s)) return java(env, utf8(env, pendingComposition));
  std::string rest = input(s).substr(std::min(s->confirmed, input(s).size()));
  std::vector<Row> first = menu(s->id, 0, 1);
  std::string reading = !first.empty() && !first[0][2].empty() ? first[0][2] : rest;
  return java(env, s->confirmedText + (s->full ? reading : rest));
}

NATIVE(jboolean, atEnd)(JNIEnv*, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  return s && rime->get_caret_pos(s->id) >= input(s).size();
}

NATIVE(jobjectArray, initials)(JNIEnv* env, jclass, jlong, jstring pendingReading, jint maximumSyllables) {
  std::lock_guard<std::mutex> guard(lock);
  if (!rime) return table(env, {});
  std::string spelled;
  for (char c : utf8(env, pendingReading)) if (c != '\'' && c != ' ') { if (!spelled.empty()) spelled += '\''; spelled += c; }
  std::vector<Row> rows;
  for (Row& row : lookup(spelled, false, 256))
    if (int(syllablesOf(row[2]).size()) <= maximumSyllables && !forgotten(row[2], row[1])) rows.push_back(row);
  return table(env, rows);
}

NATIVE(jobjectArray, query)(JNIEnv* env, jclass, jlong, jstring text, jboolean nine, jint limit) {
  std::lock_guard<std::mutex> guard(lock);
  if (!rime || limit <= 0) return table(env, {});
  std::string in = utf8(env, text);
  std::vector<Row> rows = learnedRows(in, nine);
  for (Row& row : lookup(in, nine, size_t(limit)))
    if (!forgotten(row[2], row[1])) rows.push_back(row);
  if (rows.size() > size_t(limit)) rows.resize(size_t(limit));
  return table(env, rows);
}

NATIVE(jlong, editableStart)(JNIEnv*, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  return s && pending(s) ? jlong(std::min(s->confirmed, input(s).size())) : -1;
}

NATIVE(jboolean, closeForCheckpoint)(JNIEnv*, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (!s) return false;
  rime->clear_composition(s->id);
  s->confirmed = 0;
  s->confirmedText.clear();
  return saveLearning() && savePaths();
}

// Row 0: {composition as shown, caret, raw input, confirmed text, input left after partial
// choices}; then {identity, text, reading} for each candidate.
NATIVE(jobjectArray, snapshot)(JNIEnv* env, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (!s || !pending(s)) return table(env, {});
  std::string in = input(s);
  std::vector<Row> rows = {{preedit(s), std::to_string(rime->get_caret_pos(s->id)), in, s->confirmedText,
                            s->confirmed ? in.substr(std::min(s->confirmed, in.size())) : ""}};
  for (Row& row : shown(candidates(s, 0, 64))) rows.push_back(row);
  return table(env, rows);
}

NATIVE(jobjectArray, more)(JNIEnv* env, jclass, jlong session, jint hiddenRows) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (!s || !pending(s)) return table(env, {});
  return table(env, shown(candidates(s, size_t(std::max(0, hiddenRows)), 200)));
}

// The distinct first syllables that the candidates read the remaining input as.
NATIVE(jobjectArray, syllables)(JNIEnv* env, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  Row out;
  if (!s || !pending(s)) return strings(env, out);
  std::set<std::string> seen;
  for (Row& row : menu(s->id, 0, 200)) {
    std::vector<std::string> parts = syllablesOf(row[2]);
    if (!parts.empty() && seen.insert(parts.front()).second) out.push_back(parts.front());
  }
  return strings(env, out);
}

static std::string currentDigits(Session* s) {
  std::string in = input(s);
  return in.substr(std::min(s->confirmed, in.size()));
}

static std::pair<std::string, std::string> preferred(Session* s) {
  auto it = paths.find(currentDigits(s));
  if (it == paths.end() || it->second.empty()) return {"", ""};
  auto best = std::max_element(it->second.begin(), it->second.end(),
                               [](auto& a, auto& b) { return a.second < b.second; });
  size_t tab = best->first.find('\t');
  return {best->first.substr(0, tab), best->first.substr(tab + 1)};
}

NATIVE(jstring, preferredNineText)(JNIEnv* env, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  return java(env, s && !s->full && pending(s) ? preferred(s).second : "");
}

NATIVE(jstring, preferredNineReading)(JNIEnv* env, jclass, jlong session) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  return java(env, s && !s->full && pending(s) ? preferred(s).first : "");
}

static bool remember(const std::string& path, const std::string& reading, const std::string& text) {
  if (path.empty() || text.empty() || nineCode(reading).empty()) return false;
  paths[path][canonicalReading(reading) + "\t" + text]++;
  return savePaths();
}

NATIVE(jboolean, selectPreferredNinePrefix)(JNIEnv* env, jclass, jlong session, jstring path, jstring reading,
                                            jstring text, jstring) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (!s || !pending(s)) return false;
  std::string want = utf8(env, text), before = input(s);
  for (Row& row : menu(s->id, 0, 200))
    if (row[1] == want && rime->select_candidate(s->id, std::stoul(row[0]))) {
      chosen(s, row[1], row[2], before);
      remember(utf8(env, path), utf8(env, reading), want);
      return true;
    }
  return false;
}

static std::string commitDirect(Session* s, const std::string& reading, const std::string& text, const std::string& path) {
  std::string out = takeCommit(s) + s->confirmedText + text;
  s->commit.clear();
  rime->clear_composition(s->id);
  s->confirmed = 0;
  s->confirmedText.clear();
  s->filter = 0;
  remember(path, reading, text);
  return out;
}

NATIVE(jobjectArray, commitAlternative)(JNIEnv* env, jclass, jlong session, jstring reading, jstring text,
                                        jstring path, jstring) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  if (!s) return strings(env, {"", ""});
  // The caller remembers the nine-key path, with the reading emitted here (rememberMappedNinePath).
  std::string r = utf8(env, reading);
  return strings(env, {commitDirect(s, r, utf8(env, text), ""), r});
}

NATIVE(jstring, commitPreferredNine)(JNIEnv* env, jclass, jlong session, jstring reading, jstring text,
                                     jstring path, jstring) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  return java(env, s ? commitDirect(s, utf8(env, reading), utf8(env, text), utf8(env, path)) : "");
}

NATIVE(jboolean, rememberNinePath)(JNIEnv* env, jclass, jlong, jstring path, jstring reading, jstring text) {
  std::lock_guard<std::mutex> guard(lock);
  return rime && remember(utf8(env, path), utf8(env, reading), utf8(env, text));
}

NATIVE(jboolean, rememberVisibleNinePath)(JNIEnv* env, jclass, jlong, jstring path, jstring reading, jstring text,
                                          jstring digits, jstring) {
  std::lock_guard<std::mutex> guard(lock);
  std::string r = utf8(env, reading);
  // The path must spell the reading's digits, as typed.
  return rime && nineCode(r).rfind(utf8(env, digits), 0) == 0 && remember(utf8(env, path), r, utf8(env, text));
}

NATIVE(jboolean, rememberMappedNinePath)(JNIEnv* env, jclass, jlong, jstring path, jstring reading, jstring text,
                                         jstring emittedReading) {
  std::lock_guard<std::mutex> guard(lock);
  std::string emitted = utf8(env, emittedReading);
  return rime && remember(utf8(env, path), emitted.empty() ? utf8(env, reading) : emitted, utf8(env, text));
}

// Each candidate's priority for the current digits: 0 for the text chosen most often, 1 for one
// chosen less often, 2 for one never chosen.
NATIVE(jintArray, ninePathPriorities)(JNIEnv* env, jclass, jlong session, jobjectArray candidates) {
  std::lock_guard<std::mutex> guard(lock);
  Session* s = of(session);
  jsize n = candidates ? env->GetArrayLength(candidates) : 0;
  std::vector<jint> out(size_t(n), 0);
  if (s && pending(s)) {
    auto it = paths.find(currentDigits(s));
    for (jsize i = 0; i < n && it != paths.end(); i++) {
      std::string text = utf8(env, (jstring) env->GetObjectArrayElement(candidates, i));
      for (auto& [key, count] : it->second)
        if (key.substr(key.find('\t') + 1) == text) out[size_t(i)] += jint(std::min(count, 1000000L));
    }
  }
  jint most = out.empty() ? 0 : *std::max_element(out.begin(), out.end());
  for (jint& count : out) count = count == 0 ? 2 : count == most ? 0 : 1;
  jintArray result = env->NewIntArray(n);
  env->SetIntArrayRegion(result, 0, n, out.data());
  return result;
}

// 0: no learned phrase reads so; otherwise how many learned phrases do (pinned ones count twice).
NATIVE(jint, autoPhraseStatus)(JNIEnv* env, jclass, jstring pinyin) {
  std::lock_guard<std::mutex> guard(lock);
  std::string reading = canonicalReading(utf8(env, pinyin));
  int status = 0;
  for (auto& [key, e] : learned)
    if (!e.deleted && key.substr(0, key.find('\t')) == reading) status += e.pinned ? 2 : 1;
  return status;
}

static bool han(uint32_t c) {
  return (c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF)
      || (c >= 0x20000 && c <= 0x3134F) || c == 0x3007;
}

static bool textAllowed(const std::string& text) {
  std::vector<uint32_t> cps = codepoints(text);
  if (cps.empty() || cps.size() > 32) return false;
  for (uint32_t c : cps)
    if (c < 0x20 || (c >= 0x7F && c < 0xA0) || c == 0xFFFD || (c >= 0xD800 && c < 0xE000)) return false;
  return true;
}

NATIVE(jboolean, candidateTextAllowed)(JNIEnv* env, jclass, jstring candidate) {
  return textAllowed(utf8(env, candidate));
}

// A reading fits a candidate when every syllable is lower-case letters and each Han character
// of the candidate has one syllable.
NATIVE(jboolean, candidateReadingAllowed)(JNIEnv* env, jclass, jstring reading, jstring candidate) {
  std::string text = utf8(env, candidate);
  std::vector<std::string> parts = syllablesOf(utf8(env, reading));
  if (!textAllowed(text) || parts.empty()) return false;
  for (const std::string& p : parts)
    for (char c : p) if (c < 'a' || c > 'z') return false;
  size_t hanCount = 0;
  for (uint32_t c : codepoints(text)) if (han(c)) hanCount++;
  return hanCount == parts.size();
}

static std::string languageLayouts;

NATIVE(jboolean, languageInitialize)(JNIEnv* env, jclass, jstring layoutsJSON) {
  std::lock_guard<std::mutex> guard(lock);
  languageLayouts = utf8(env, layoutsJSON);
  return !languageLayouts.empty();
}

// The mean log probability of text's letters under English letter frequencies: higher is more
// English-like. Other characters score as rare letters.
NATIVE(jdouble, languageScore)(JNIEnv* env, jclass, jstring, jstring text) {
  static const double frequency[26] = {8.2, 1.5, 2.8, 4.3, 12.7, 2.2, 2.0, 6.1, 7.0, 0.15, 0.77, 4.0, 2.4,
                                       6.7, 7.5, 1.9, 0.095, 6.0, 6.3, 9.1, 2.8, 0.98, 2.4, 0.15, 2.0, 0.074};
  std::string value = utf8(env, text);
  if (value.empty()) return 0;
  double sum = 0;
  for (char c : value) {
    char lower = char(c >= 'A' && c <= 'Z' ? c + 32 : c);
    sum += std::log((lower >= 'a' && lower <= 'z' ? frequency[lower - 'a'] : 0.05) / 100.0);
  }
  return sum / double(value.size());
}

NATIVE(jint, learnPhrase)(JNIEnv* env, jclass, jstring pinyin, jstring text) {
  std::lock_guard<std::mutex> guard(lock);
  Learned* e = rime ? learn(utf8(env, pinyin), utf8(env, text)) : nullptr;
  return e && saveLearning() ? int(std::min(e->count, 1000000000L)) : -1;
}

NATIVE(jint, forgetPhrase)(JNIEnv* env, jclass, jstring pinyin, jstring text) {
  std::lock_guard<std::mutex> guard(lock);
  if (!rime) return -1;
  Learned& e = learned[canonicalReading(utf8(env, pinyin)) + "\t" + utf8(env, text)];
  int was = e.deleted ? 0 : 1;
  e.deleted = true;
  e.count = 0;
  e.pinned = false;
  return saveLearning() ? was : -1;
}

NATIVE(jboolean, pin)(JNIEnv* env, jclass, jstring pinyin, jstring text, jboolean locked) {
  std::lock_guard<std::mutex> guard(lock);
  std::string reading = canonicalReading(utf8(env, pinyin)), value = utf8(env, text);
  if (!rime || reading.empty() || !textAllowed(value)) return false;
  Learned& e = learned[reading + "\t" + value];
  e.pinned = locked;
  if (locked) e.deleted = false;
  return saveLearning();
}

// Sets the phrase's count back to row (0 when negative); returns the count it had (0 for a phrase
// never learned), or -1 when the engine is not running.
NATIVE(jint, resetFrequency)(JNIEnv* env, jclass, jstring pinyin, jstring text, jlong row) {
  std::lock_guard<std::mutex> guard(lock);
  if (!rime) return -1;
  auto it = learned.find(canonicalReading(utf8(env, pinyin)) + "\t" + utf8(env, text));
  if (it == learned.end()) return 0;
  long had = it->second.count;
  it->second.count = std::max(0L, long(row));
  return saveLearning() ? int(std::min(had, 1000000000L)) : -1;
}

// Writes every phrase not forgotten to directory/learning.txt in Rime's text export form, one
// "text\treading\tcount" row each; returns how many rows, or -1.
NATIVE(jint, exportLearning)(JNIEnv* env, jclass, jstring directory) {
  std::lock_guard<std::mutex> guard(lock);
  if (!rime) return -1;
  std::string body;
  int rows = 0;
  for (auto& [key, e] : learned) {
    if (e.deleted) continue;
    size_t tab = key.find('\t');
    body += key.substr(tab + 1) + "\t" + key.substr(0, tab) + "\t" + std::to_string(e.count) + "\n";
    rows++;
  }
  return writeFile(utf8(env, directory) + "/learning.txt", body) ? rows : -1;
}

// Reads directory/learning.txt in the same form ('#' lines skipped): each row sets the phrase's
// count, and a count of -1 forgets it; returns how many rows were applied, or -1.
NATIVE(jint, importLearning)(JNIEnv* env, jclass, jstring directory) {
  std::lock_guard<std::mutex> guard(lock);
  if (!rime) return -1;
  std::ifstream in(utf8(env, directory) + "/learning.txt");
  if (!in) return -1;
  int read = 0;
  for (std::string line; std::getline(in, line);) {
    std::vector<std::string> f = split(line, '\t');
    if (line.empty() || line[0] == '#' || f.size() != 3) continue;
    std::string reading = canonicalReading(f[1]);
    if (reading.empty() || !textAllowed(f[0])) continue;
    Learned& e = learned[reading + "\t" + f[0]];
    long count = std::atol(f[2].c_str());
    e.deleted = count < 0;
    e.count = std::max(0L, count);
    if (e.deleted) e.pinned = false;
    read++;
  }
  return saveLearning() ? read : -1;
}
