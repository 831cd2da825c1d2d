/*
 * Parses dice rules of the form "<count>D<faces>", optionally followed by ":name=value" parts that
 * substitute "[name]" in the rule, and rolls them with one Random. Each roll method first
 * substitutes variables, then reads the count and face number and applies the optional cap on dice
 * count. It returns an array holding the aggregate at index 0 and each die after it. Malformed
 * rules raise ParseException, which isValid() turns into false.
 */
package jp.quadevex.chaplet.dice.server;

import java.text.ParseException;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * ダイス値の計算を行う
 */
public class DiceManager {

    /**
     * 一度に振れるダイス数の上限
     */
    private static final int MAX_NUM_DICE = 999;

    /**
     * ダイス
     */
    private Random random;

    /**
     * コンストラクタ
     */
    public DiceManager() {
        random = new Random();
    }

    /**
     * ダイスの書式を満たすかどうか返す
     * 
     * @param rule ダイスの書式
     * @return ダイスの書式を満たすとき true
     */
    public boolean isValid(String rule) {
        // Runs the same parsing steps as the roll methods without rolling, so a rule passing here
        // also parses in roleSum() and roleCount().
        try {
            rule = evalValiable(rule);
            getNumDice(rule);
            getDie(rule);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * ダイス目の加算ロールを行う
     * 
     * @param rule ダイスの書式
     * @param bonus ボーナス加算値
     * @param numRerole 最大ダイス数
     * @return ダイス値の結果。添字0に合計値、添字1以降にロールごとの値を含む
     */
    public int[] roleSum(String rule, int bonus, int numRerole)
            throws ParseException {
        rule = evalValiable(rule);
        int numDice = getNumDice(rule);
        int die = getDie(rule);

        // A negative numRerole means no cap. Zero or more caps the count, and 0 yields no dice.
        if (numRerole >= 0) {
            if (numDice > numRerole) {
                numDice = numRerole;
            }
        }

        // Index 0 starts at the bonus and adds every die. For example, "3D6" with bonus 2 might
        // give {13, 4, 1, 6}.
        int[] result = new int[numDice + 1];
        result[0] = bonus;
        for (int i = 1; i <= numDice; i++) {
            // nextInt(die) returns 0..die-1, so adding 1 gives 1..die. getDie() guarantees die is
            // at least 1, which nextInt requires.
            result[i] = random.nextInt(die) + 1;
            result[0] += result[i];
        }

        return result;
    }

    /**
     * 成功数ロールを行う
     * 
     * @param rule ダイスの書式
     * @param target 目標値
     * @param upperRole 高い値が成功を意味するとき true
     * @param numRerole 最大ダイス数
     * @return ダイス値の結果。添字0に成功数、添字1以降にロールごとの値を含む
     */
    public int[] roleCount(String rule, int target, boolean upperRole,
            int numRerole) throws ParseException {
        rule = evalValiable(rule);
        int numDice = getNumDice(rule);

        if (numRerole >= 0) {
            if (numDice > numRerole) {
                numDice = numRerole;
            }
        }

        // The face count is parsed after the cap, so a bad face number still throws even when the
        // cap is 0.
        int die = getDie(rule);

        int[] result = new int[numDice + 1];
        for (int i = 1; i <= numDice; i++) {
            result[i] = random.nextInt(die) + 1;
            if (upperRole) {
                // Both comparisons include the target. With target 5 and high rolls succeeding,
                // rolls 3,5,6 count 2.
                if (result[i] >= target) {
                    result[0]++;
                }
            } else {
                if (result[i] <= target) {
                    result[0]++;
                }
            }
        }
        return result;
    }

    /**
     * 変数記号を計算した式を返す
     * 
     * @param rule ダイスの書式
     * @return 計算後の式
     */
    public String evalValiable(String rule) throws ParseException {
        // A rule without ':' is returned as is, without trimming.
        int valiableStart = rule.indexOf(':');
        if (valiableStart < 0) {
            return rule;
        }

        // The first token is the dice part. For example, "[n]D6:n=3" becomes "3D6".
        StringTokenizer tokenizer = new StringTokenizer(rule, ":");
        StringBuffer base = new StringBuffer(tokenizer.nextToken());
        while (tokenizer.hasMoreTokens()) {
            String expression = tokenizer.nextToken();
            int equalPos = expression.indexOf('=');
            if (equalPos < 0)
                throw new ParseException(expression, 0);
            String valiable = expression.substring(0, equalPos).trim();
            String valiableStr = "[" + valiable + "]";
            String valueStr = expression.substring(equalPos + 1).trim();
            // Only the first "[name]" is replaced, and a name not present is skipped without
            // checking its value. A non-integer value for a present name, or a part without '=',
            // throws.
            int valiablePos = base.indexOf(valiableStr);
            if (valiablePos >= 0) {
                try {
                    Integer.parseInt(valueStr);
                    base.replace(valiablePos, valiablePos + valiableStr.length(),
                            valueStr);
                } catch (NumberFormatException e) {
                    throw new ParseException(expression, 0);
                }
            }
        }
        return base.toString().trim();
    }

    /**
     * ダイス数を返す
     * 
     * @param rule ダイスの書式
     * @return ダイス数
     * @throws ParseException
     */
    public int getNumDice(String rule) throws ParseException {
        // Only an uppercase 'D' is recognised. The text before it must be an integer from 0 to 999
        // with no spaces, so "D6" fails. The exception offset is the position of the 'D'.
        int dPos = rule.indexOf('D');
        if (dPos < 0) {
            throw new ParseException(rule, 0);
        }
        try {
            int numDice = Integer.parseInt(rule.substring(0, dPos));
            // 負の数や、サーバのメモリを使い切るほどのダイス数は書式不正とする
            if (numDice < 0 || numDice > MAX_NUM_DICE) {
                throw new NumberFormatException(rule);
            }
            return numDice;
        } catch (NumberFormatException e) {
            throw new ParseException(rule, dPos);
        }
    }

    /**
     * ダイスの面数を返す
     * 
     * @param rule ダイスの書式
     * @return ダイスの面数
     */
    public int getDie(String rule) throws ParseException {
        int dPos = rule.indexOf('D');
        if (dPos < 0) {
            throw new ParseException(rule, 0);
        }
        try {
            // Everything after the first 'D' must be an integer of at least 1, so "2D6x" and "2D0"
            // are rejected.
            int die = Integer.parseInt(rule.substring(dPos + 1));
            if (die < 1) {
                throw new NumberFormatException(rule);
            }
            return die;
        } catch (NumberFormatException e) {
            throw new ParseException(rule, dPos);
        }
    }
}
