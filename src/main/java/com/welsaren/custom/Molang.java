/*
 * Compiles Molang text into a tree of Expr closures by recursive descent, to be evaluated later
 * against a Context of animation time, life time and ground speed. The Parser lower-cases the
 * text, keeps only what follows the last "return" and drops semicolons. Each grammar level, from
 * ternary down to atom, wraps its operands in a lambda, so parsing happens once and evaluation is
 * just closure calls. Any parse error yields the constant zero, and division or mod by zero yields
 * 0 rather than infinity or NaN.
 */
package com.welsaren.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A small Molang interpreter: arithmetic, comparisons, the ternary operator, a few
 * queries and the common math functions. Unknown names evaluate to 0.
 */
public final class Molang {
    public record Context(double animTime, double lifeTime, double groundSpeed) {
    }

    public interface Expr {
        double eval(Context ctx);
    }

    /**
     * Shared result for failed parses, missing arguments, a missing else branch and unknown names.
     */
    private static final Expr ZERO = ctx -> 0.0;

    private Molang() {
    }

    /** Parses a Molang expression. Never throws; unparsable input evaluates to 0. */
    public static Expr parse(String source) {
        try {
            // Lower-casing makes names case-insensitive, e.g. "Query.Anim_Time".
            Parser p = new Parser(source.toLowerCase(Locale.ROOT));
            // Parsing stops at the first character no rule accepts and ignores the rest, so "1 2"
            // evaluates to 1.
            return p.ternary();
        } catch (RuntimeException e) {
            return ZERO;
        }
    }

    public static Expr constant(double value) {
        return ctx -> value;
    }

    private static final class Parser {
        private final String s;
        /**
         * Read position in s, advanced by skip, eat and atom.
         */
        private int i;

        Parser(String source) {
            // Expressions are often written "... return expr;" — keep just the expression.
            int ret = source.lastIndexOf("return");
            String body = ret >= 0 ? source.substring(ret + "return".length()) : source;
            this.s = body.replace(";", "").trim();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        /**
         * Skips whitespace, then consumes the token only if it matches literally at the cursor.
         */
        private boolean eat(String token) {
            skip();
            if (s.startsWith(token, i)) {
                i += token.length();
                return true;
            }
            return false;
        }

        // ternary := compare ('?' ternary (':' ternary)?)?
        Expr ternary() {
            Expr cond = compare();
            if (eat("?")) {
                Expr a = ternary();
                // Without ':' the false branch evaluates to 0, so "c ? 5" gives 5 or 0.
                Expr b = eat(":") ? ternary() : ZERO;
                // Any non-zero condition counts as true.
                return ctx -> cond.eval(ctx) != 0.0 ? a.eval(ctx) : b.eval(ctx);
            }
            return cond;
        }

        // compare := sum (('<' | '<=' | '>' | '>=' | '==' | '!=') sum)*
        Expr compare() {
            Expr left = sum();
            while (true) {
                // Two-character operators are tried before '<' and '>' so "<=" isn't read as '<'.
                // Chained comparisons fold left, and each yields 1 or 0.
                if (eat("<=")) { Expr l = left, r = sum(); left = ctx -> l.eval(ctx) <= r.eval(ctx) ? 1 : 0; }
                else if (eat(">=")) { Expr l = left, r = sum(); left = ctx -> l.eval(ctx) >= r.eval(ctx) ? 1 : 0; }
                else if (eat("==")) { Expr l = left, r = sum(); left = ctx -> l.eval(ctx) == r.eval(ctx) ? 1 : 0; }
                else if (eat("!=")) { Expr l = left, r = sum(); left = ctx -> l.eval(ctx) != r.eval(ctx) ? 1 : 0; }
                else if (eat("<")) { Expr l = left, r = sum(); left = ctx -> l.eval(ctx) < r.eval(ctx) ? 1 : 0; }
                else if (eat(">")) { Expr l = left, r = sum(); left = ctx -> l.eval(ctx) > r.eval(ctx) ? 1 : 0; }
                else return left;
            }
        }

        // sum := product (('+' | '-') product)*
        Expr sum() {
            Expr left = product();
            while (true) {
                // Folds left, so "5 - 2 - 1" gives (5 - 2) - 1 = 2.
                if (eat("+")) { Expr l = left, r = product(); left = ctx -> l.eval(ctx) + r.eval(ctx); }
                else if (eat("-")) { Expr l = left, r = product(); left = ctx -> l.eval(ctx) - r.eval(ctx); }
                else return left;
            }
        }

        // product := unary (('*' | '/') unary)*
        Expr product() {
            Expr left = unary();
            while (true) {
                if (eat("*")) { Expr l = left, r = unary(); left = ctx -> l.eval(ctx) * r.eval(ctx); }
                else if (eat("/")) {
                    Expr l = left, r = unary();
                    // The divisor is evaluated first, and a zero divisor gives 0 without
                    // evaluating the left side.
                    left = ctx -> { double d = r.eval(ctx); return d == 0 ? 0 : l.eval(ctx) / d; };
                }
                else return left;
            }
        }

        // unary := ('-' | '!') unary | atom
        Expr unary() {
            // Unary minus binds tighter than '*', so "-2 * 3" is (-2) * 3.
            if (eat("-")) { Expr e = unary(); return ctx -> -e.eval(ctx); }
            if (eat("!")) { Expr e = unary(); return ctx -> e.eval(ctx) == 0 ? 1 : 0; }
            return atom();
        }

        // atom := number | '(' expr ')' | name ('(' args ')')?
        Expr atom() {
            skip();
            // A missing ')' is tolerated.
            if (eat("(")) {
                Expr e = ternary();
                eat(")");
                return e;
            }
            int start = i;
            if (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                // "1.2.3" fails here and makes the whole parse yield ZERO.
                double v = Double.parseDouble(s.substring(start, i));
                // A trailing 'f', as in "1.5f", is skipped.
                if (i < s.length() && s.charAt(i) == 'f') i++;
                return constant(v);
            }
            // Dots belong to the name, so "query.anim_time" is read as one token.
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                i++;
            }
            String name = s.substring(start, i);
            // An empty name throws, and parse turns that into ZERO.
            if (name.isEmpty()) throw new IllegalArgumentException("unexpected '" + (i < s.length() ? s.charAt(i) : '?') + "'");
            List<Expr> args = new ArrayList<>();
            // "f()" gives no arguments; a name with no '(' is a plain variable.
            if (eat("(") && !eat(")")) {
                do {
                    args.add(ternary());
                } while (eat(","));
                eat(")");
            }
            // The short prefixes are expanded, e.g. "q.anim_time" becomes "query.anim_time".
            return named(name.replace("q.", "query.").replace("m.", "math."), args);
        }

        private static Expr arg(List<Expr> args, int n) {
            // Missing arguments evaluate to 0.
            return n < args.size() ? args.get(n) : ZERO;
        }

        private static Expr named(String name, List<Expr> args) {
            Expr a = arg(args, 0);
            Expr b = arg(args, 1);
            Expr c = arg(args, 2);
            return switch (name) {
                case "query.anim_time" -> Context::animTime;
                case "query.life_time" -> Context::lifeTime;
                case "query.ground_speed", "query.modified_move_speed" -> Context::groundSpeed;
                // For example, lifeTime 2 at speed 3 gives 6.
                case "query.modified_distance_moved" -> ctx -> ctx.lifeTime() * ctx.groundSpeed();
                case "math.pi" -> constant(Math.PI);
                // Arguments are in degrees: math.sin(90) is 1.
                case "math.sin" -> ctx -> Math.sin(Math.toRadians(a.eval(ctx)));
                case "math.cos" -> ctx -> Math.cos(Math.toRadians(a.eval(ctx)));
                case "math.abs" -> ctx -> Math.abs(a.eval(ctx));
                // Negative input is clamped to 0 before the root.
                case "math.sqrt" -> ctx -> Math.sqrt(Math.max(0, a.eval(ctx)));
                case "math.floor" -> ctx -> Math.floor(a.eval(ctx));
                case "math.ceil" -> ctx -> Math.ceil(a.eval(ctx));
                // The long from Math.round is widened back to double.
                case "math.round" -> ctx -> Math.round(a.eval(ctx));
                case "math.min" -> ctx -> Math.min(a.eval(ctx), b.eval(ctx));
                case "math.max" -> ctx -> Math.max(a.eval(ctx), b.eval(ctx));
                case "math.mod" -> ctx -> { double d = b.eval(ctx); return d == 0 ? 0 : a.eval(ctx) % d; };
                // Argument order is value, min, max: clamp(5, 0, 3) gives max(0, min(3, 5)) = 3.
                case "math.clamp" -> ctx -> Math.max(b.eval(ctx), Math.min(c.eval(ctx), a.eval(ctx)));
                // lerp(0, 10, 0.25) = 0 + 10 × 0.25 = 2.5.
                case "math.lerp" -> ctx -> a.eval(ctx) + (b.eval(ctx) - a.eval(ctx)) * c.eval(ctx);
                default -> ZERO;
            };
        }
    }
}
