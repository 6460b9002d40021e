package com.lanlavo.fastsale.pricing

import android.util.Log
import java.util.Locale
import kotlin.math.pow
import kotlin.math.floor

/**
 * Офлайн изпълнение на ценовите правила (класическите, без live маркери).
 *
 * Формула: `[IF <условие> THEN] <действие> [; <действие> ...]`, без IF действията важат винаги.
 * - действия: `PRICE = <израз>`, `DISCOUNT = <израз>` (процент), `QTTY = <израз>`, `STOP '<текст>'`;
 * - условия: `= <> < <= > >=`, `IN (a, b, ...)`, `AND`, `OR`, `NOT`, скоби;
 * - изрази: числа, `'текст'`, `+ - * /`, `MIN(...)`, `MAX(...)`, `ROUND(x[, знаци])`;
 * - променливи: PRICE, PRICEIN, DISCOUNT, QTTY, GOODID, GOODSGROUP, PARTNERID, PARTNERGROUP,
 *   OBJECTID, OBJECTGROUP, USERID, USERGROUP, OPERTYPE, DATE (yyyy-MM-dd), UNPAID (просрочени
 *   неплатени документи на партньора).
 * Ключовите думи и имената не различават главни и малки букви.
 */
object OfflinePriceRuleInterpreter {

    data class OfflinePriceRuleDef(
        val id: Int,
        val name: String,
        val formula: String,
        val priority: Int,
    )

    /** Стойностите на един ред от документа, с които се смятат правилата. */
    data class Row(
        val operationType: Int,
        val goodId: Int,
        val partnerId: Int,
        val objectId: Int,
        val price: Double,
        val qtty: Double,
        val discount: Double = 0.0,
        val priceIn: Double = 0.0,
        val goodsGroup: String? = null,
        val partnerGroup: String? = null,
        val objectGroup: String? = null,
        val userId: Int = 0,
        val userGroup: String? = null,
        val date: String = "",
        val unpaidDocumentsSum: Double = 0.0,
    )

    /** Крайните стойности след правилата; [appliedRules] в реда на прилагане. */
    data class Evaluation(
        val price: Double,
        val discount: Double,
        val qtty: Double,
        val appliedRules: List<OfflinePriceRuleDef>,
        val stopMessage: String? = null,
    )

    private class Prepared(val def: OfflinePriceRuleDef, val rule: Rule)

    @Volatile
    private var prepared: List<Prepared> = emptyList()

    /**
     * Parses every rule once, in ascending priority (then id). A rule whose formula does not parse
     * is left out and logged, so one bad rule does not stop the others.
     */
    fun prepareClassicRules(rules: List<OfflinePriceRuleDef>) {
        prepared = rules.sortedWith(compareBy<OfflinePriceRuleDef> { it.priority }.thenBy { it.id })
            .mapNotNull { def ->
                runCatching { Prepared(def, Parser(tokenize(def.formula)).parseRule()) }
                    .onFailure { Log.w("PriceRules", "rule ${def.id} '${def.name}': ${it.message}") }
                    .getOrNull()
            }
    }

    fun invalidatePreparedClassicRules() {
        prepared = emptyList()
    }

    /**
     * Applies the prepared rules to one row. Every rule sees the values left by the rules before
     * it; a STOP ends the evaluation with its message.
     */
    fun evaluate(row: Row): Evaluation {
        val state = State(row)
        val applied = mutableListOf<OfflinePriceRuleDef>()
        for (p in prepared) {
            // A rule that fails on this row (text where a number is needed) counts as not holding.
            val holds = runCatching { p.rule.condition?.let { truthy(it.eval(state)) } ?: true }.getOrDefault(false)
            if (!holds) continue
            applied += p.def
            for (action in p.rule.actions) {
                runCatching { action(state) }
                    .onFailure { Log.w("PriceRules", "rule ${p.def.id} '${p.def.name}': ${it.message}") }
                if (state.stopMessage != null) {
                    return Evaluation(state.price, state.discount, state.qtty, applied, state.stopMessage)
                }
            }
        }
        return Evaluation(state.price, state.discount, state.qtty, applied)
    }

    private class State(val row: Row) {
        var price = row.price
        var discount = row.discount
        var qtty = row.qtty
        var stopMessage: String? = null

        fun variable(name: String): Any = when (name) {
            "PRICE" -> price
            "PRICEIN" -> row.priceIn
            "DISCOUNT" -> discount
            "QTTY" -> qtty
            "GOODID" -> row.goodId.toDouble()
            "GOODSGROUP" -> row.goodsGroup.orEmpty()
            "PARTNERID" -> row.partnerId.toDouble()
            "PARTNERGROUP" -> row.partnerGroup.orEmpty()
            "OBJECTID" -> row.objectId.toDouble()
            "OBJECTGROUP" -> row.objectGroup.orEmpty()
            "USERID" -> row.userId.toDouble()
            "USERGROUP" -> row.userGroup.orEmpty()
            "OPERTYPE" -> row.operationType.toDouble()
            "DATE" -> row.date.take(10)
            "UNPAID" -> row.unpaidDocumentsSum
            else -> throw IllegalArgumentException("непозната променлива $name")
        }
    }

    private fun interface Expr {
        fun eval(s: State): Any
    }

    private class Rule(val condition: Expr?, val actions: List<(State) -> Unit>)

    private fun truthy(v: Any): Boolean = when (v) {
        is Boolean -> v
        is Double -> v != 0.0
        else -> v.toString().isNotEmpty()
    }

    private fun num(v: Any): Double = when (v) {
        is Double -> v
        is Boolean -> if (v) 1.0 else 0.0
        else -> v.toString().trim().toDoubleOrNull() ?: throw IllegalArgumentException("'$v' не е число")
    }

    /** Numbers compare as numbers when both sides read as numbers, otherwise as text ignoring case. */
    private fun compare(a: Any, b: Any): Int {
        val x = (a as? Double) ?: a.toString().trim().toDoubleOrNull()
        val y = (b as? Double) ?: b.toString().trim().toDoubleOrNull()
        if (x != null && y != null) return x.compareTo(y)
        return a.toString().trim().lowercase(Locale.ROOT).compareTo(b.toString().trim().lowercase(Locale.ROOT))
    }

    private sealed class Token {
        data class Num(val v: Double) : Token()
        data class Str(val v: String) : Token()
        data class Word(val v: String) : Token()
        data class Sym(val v: String) : Token()
    }

    private fun tokenize(src: String): List<Token> {
        val out = mutableListOf<Token>()
        var i = 0
        while (i < src.length) {
            val c = src[i]
            when {
                c.isWhitespace() -> i++
                c.isDigit() || (c == '.' && i + 1 < src.length && src[i + 1].isDigit()) -> {
                    val start = i
                    while (i < src.length && (src[i].isDigit() || src[i] == '.')) i++
                    out += Token.Num(src.substring(start, i).toDouble())
                }
                c == '\'' -> {
                    val end = src.indexOf('\'', i + 1)
                    require(end > i) { "незатворен текст" }
                    out += Token.Str(src.substring(i + 1, end))
                    i = end + 1
                }
                c.isLetter() || c == '_' -> {
                    val start = i
                    while (i < src.length && (src[i].isLetterOrDigit() || src[i] == '_')) i++
                    out += Token.Word(src.substring(start, i).uppercase(Locale.ROOT))
                }
                else -> {
                    val two = src.substring(i, minOf(i + 2, src.length))
                    val sym = if (two == "<>" || two == "<=" || two == ">=" || two == "!=") two else c.toString()
                    require(sym in SYMBOLS) { "непознат знак '$sym'" }
                    out += Token.Sym(if (sym == "!=") "<>" else sym)
                    i += sym.length
                }
            }
        }
        return out
    }

    private val VARIABLES = setOf(
        "PRICE", "PRICEIN", "DISCOUNT", "QTTY", "GOODID", "GOODSGROUP", "PARTNERID", "PARTNERGROUP",
        "OBJECTID", "OBJECTGROUP", "USERID", "USERGROUP", "OPERTYPE", "DATE", "UNPAID",
    )

    private val SYMBOLS = setOf("(", ")", ",", ";", "=", "<>", "!=", "<", "<=", ">", ">=", "+", "-", "*", "/")

    private class Parser(private val tokens: List<Token>) {
        private var pos = 0

        private fun peek(): Token? = tokens.getOrNull(pos)
        private fun isWord(w: String) = (peek() as? Token.Word)?.v == w
        private fun isSym(s: String) = (peek() as? Token.Sym)?.v == s
        private fun expectSym(s: String) {
            require(isSym(s)) { "очаква се '$s'" }
            pos++
        }

        fun parseRule(): Rule {
            var condition: Expr? = null
            if (isWord("IF")) {
                pos++
                condition = parseOr()
                require(isWord("THEN")) { "очаква се THEN" }
                pos++
            }
            val actions = mutableListOf(parseAction())
            while (isSym(";")) {
                pos++
                if (peek() == null) break
                actions += parseAction()
            }
            require(peek() == null) { "излишен текст след действията" }
            return Rule(condition, actions)
        }

        private fun parseAction(): (State) -> Unit {
            val word = (peek() as? Token.Word)?.v ?: throw IllegalArgumentException("очаква се действие")
            pos++
            if (word == "STOP") {
                val msg = (peek() as? Token.Str)?.v ?: throw IllegalArgumentException("STOP без текст")
                pos++
                return { s -> s.stopMessage = msg }
            }
            expectSym("=")
            val value = parseSum()
            return when (word) {
                "PRICE" -> { s -> s.price = num(value.eval(s)) }
                "DISCOUNT" -> { s -> s.discount = num(value.eval(s)) }
                "QTTY" -> { s -> s.qtty = num(value.eval(s)) }
                else -> throw IllegalArgumentException("непознато действие $word")
            }
        }

        private fun parseOr(): Expr {
            var left = parseAnd()
            while (isWord("OR")) {
                pos++
                val l = left
                val r = parseAnd()
                left = Expr { s -> truthy(l.eval(s)) || truthy(r.eval(s)) }
            }
            return left
        }

        private fun parseAnd(): Expr {
            var left = parseNot()
            while (isWord("AND")) {
                pos++
                val l = left
                val r = parseNot()
                left = Expr { s -> truthy(l.eval(s)) && truthy(r.eval(s)) }
            }
            return left
        }

        private fun parseNot(): Expr {
            if (isWord("NOT")) {
                pos++
                val inner = parseNot()
                return Expr { s -> !truthy(inner.eval(s)) }
            }
            return parseComparison()
        }

        private fun parseComparison(): Expr {
            val left = parseSum()
            if (isWord("IN")) {
                pos++
                expectSym("(")
                val options = mutableListOf(parseSum())
                while (isSym(",")) {
                    pos++
                    options += parseSum()
                }
                expectSym(")")
                return Expr { s -> val v = left.eval(s); options.any { compare(v, it.eval(s)) == 0 } }
            }
            val op = (peek() as? Token.Sym)?.v?.takeIf { it in setOf("=", "<>", "<", "<=", ">", ">=") } ?: return left
            pos++
            val right = parseSum()
            return Expr { s ->
                val c = compare(left.eval(s), right.eval(s))
                when (op) {
                    "=" -> c == 0
                    "<>" -> c != 0
                    "<" -> c < 0
                    "<=" -> c <= 0
                    ">" -> c > 0
                    else -> c >= 0
                }
            }
        }

        private fun parseSum(): Expr {
            var left = parseTerm()
            while (isSym("+") || isSym("-")) {
                val minus = isSym("-")
                pos++
                val l = left
                val r = parseTerm()
                left = if (minus) Expr { s -> num(l.eval(s)) - num(r.eval(s)) } else Expr { s -> num(l.eval(s)) + num(r.eval(s)) }
            }
            return left
        }

        private fun parseTerm(): Expr {
            var left = parseUnary()
            while (isSym("*") || isSym("/")) {
                val div = isSym("/")
                pos++
                val l = left
                val r = parseUnary()
                left = if (div) Expr { s -> num(l.eval(s)) / num(r.eval(s)) } else Expr { s -> num(l.eval(s)) * num(r.eval(s)) }
            }
            return left
        }

        private fun parseUnary(): Expr {
            if (isSym("-")) {
                pos++
                val inner = parseUnary()
                return Expr { s -> -num(inner.eval(s)) }
            }
            return parsePrimary()
        }

        private fun parsePrimary(): Expr {
            return when (val t = peek() ?: throw IllegalArgumentException("непълна формула")) {
                is Token.Num -> { pos++; Expr { t.v } }
                is Token.Str -> { pos++; Expr { t.v } }
                is Token.Sym -> {
                    expectSym("(")
                    val inner = parseOr()
                    expectSym(")")
                    inner
                }
                is Token.Word -> {
                    pos++
                    if (!isSym("(")) {
                        require(t.v in VARIABLES) { "непозната променлива ${t.v}" }
                        return Expr { s -> s.variable(t.v) }
                    }
                    pos++
                    val args = mutableListOf(parseSum())
                    while (isSym(",")) {
                        pos++
                        args += parseSum()
                    }
                    expectSym(")")
                    function(t.v, args)
                }
            }
        }

        private fun function(name: String, args: List<Expr>): Expr = when (name) {
            "MIN" -> Expr { s -> args.minOf { num(it.eval(s)) } }
            "MAX" -> Expr { s -> args.maxOf { num(it.eval(s)) } }
            "ROUND" -> Expr { s ->
                val digits = args.getOrNull(1)?.let { num(it.eval(s)).toInt() } ?: 0
                val f = 10.0.pow(digits)
                floor(num(args[0].eval(s)) * f + 0.5) / f
            }
            else -> throw IllegalArgumentException("непозната функция $name")
        }
    }
}
