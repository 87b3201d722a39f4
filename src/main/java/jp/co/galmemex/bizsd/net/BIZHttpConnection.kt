/*
 * Keeps HTTP credentials per host and realm in a concurrent map, and splits a WWW-Authenticate
 * value into its scheme and parameters.
 */
package jp.co.galmemex.bizsd.net

import java.util.concurrent.ConcurrentHashMap

/**
 * HTTP 認証の資格情報と WWW-Authenticate ヘッダの解析。
 */
object BIZHttpConnection {

    /**
     * 資格情報。
     *
     * key=Pair(ホスト名, レルム名)
     * value=Pair(ユーザー名, パスワード)
     */
    @JvmStatic
    val sAuthList: MutableMap<Pair<String, String>, Pair<String, String>> = ConcurrentHashMap()

    /**
     * 資格情報を設定する。
     */
    @JvmStatic
    fun updateCredentials(hostname: String, realm: String, username: String?, password: String?) {
        // A null user name or password is stored as an empty string. A second call for the same
        // host and realm replaces the pair.
        sAuthList[Pair(hostname, realm)] = Pair(username ?: "", password ?: "")
    }

    /**
     * WWW-Authenticate ヘッダを解析する。
     *
     * @param field ヘッダの値 (例: `Digest realm="a", nonce="b", qop="auth"`)
     * @return Pair(認証方式, パラメータ名 (小文字) から値への Map)
     */
    @JvmStatic
    fun parseWwwAuthenticateHeaderField(field: String): Pair<String, Map<String, String>> {
        val text = field.trim()
        // The scheme runs to the first whitespace, so a value with none, like "Negotiate", gives
        // ("Negotiate", {}).
        val schemeEnd = text.indexOfFirst { it.isWhitespace() }.let { if (it < 0) text.length else it }
        val params = HashMap<String, String>()
        var i = schemeEnd
        while (i < text.length) {
            while (i < text.length && (text[i].isWhitespace() || text[i] == ',')) i++
            val eq = text.indexOf('=', i)
            // Stops at the first part with no '=', such as a bare token.
            if (eq < 0) break
            val name = text.substring(i, eq).trim().lowercase()
            i = eq + 1
            while (i < text.length && text[i].isWhitespace()) i++
            val value = StringBuilder()
            if (i < text.length && text[i] == '"') {
                i++
                while (i < text.length && text[i] != '"') {
                    // A backslash keeps the next character, so "a\"b" yields a"b. A repeated name
                    // keeps its last value.
                    if (text[i] == '\\' && i + 1 < text.length) i++
                    value.append(text[i++])
                }
                i++
                params[name] = value.toString()
            } else {
                while (i < text.length && text[i] != ',') value.append(text[i++])
                params[name] = value.toString().trim()
            }
        }
        return Pair(text.substring(0, schemeEnd), params)
    }
}
