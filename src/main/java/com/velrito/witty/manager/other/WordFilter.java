/*
 * Loads banned words from the banned.txt asset, then detects or masks them in text. Each word is
 * recorded in bit tables indexed by char value, and words of two or more characters are also kept
 * in a hash set. hasWord and replaceWith use the tables to reject most positions cheaply. They
 * consult the set only when a candidate's first character, length and last character all fit some
 * stored word.
 */
package com.velrito.witty.manager.other;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.velrito.witty.WittyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

/**
 * 敏感词库
 */
public class WordFilter {

    private HashSet<String> hash = new HashSet<>();

    private byte[] fastCheck = new byte[65536]; // check up the first/next 7 symbols in word
    private byte[] fastLength = new byte[65536]; // lengths-2 mask for first symbol in word
    private boolean[] charCheck = new boolean[65536]; // check of symbols for single-char words
    private boolean[] endCheck = new boolean[65536]; // end-checking for words

    /**
     * If no word loads, minWordLength stays at Integer.MAX_VALUE, so no multi-character candidate
     * passes the length test.
     */
    private int maxWordLength = 0;
    private int minWordLength = Integer.MAX_VALUE;

    public WordFilter() {
        AssetManager assetManager = WittyApplication.Companion.getAppContext().getAssets();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(assetManager.open("banned.txt")));

            String line = null;
            while ((line = br.readLine()) != null) {
                // Blank lines are skipped, but other lines are stored untrimmed, so surrounding
                // spaces become part of the word.
                if (line.trim().length() != 0) {
                    this.addWord(line);
                }
            }
            br.close();
        } catch (Exception e) {
            // An error ends loading but keeps the words already added.
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void addWord(String word) {
        maxWordLength = Math.max(maxWordLength, word.length());
        minWordLength = Math.min(minWordLength, word.length());

        // Bit i marks that the character occurs at position i, for i below 7; bit 7 covers
        // positions 7 and beyond. For 'abc', 'a' gets bit 0, 'b' bit 1 and 'c' bit 2.
        for (int i = 0; i < 7 && i < word.length(); i++) fastCheck[word.charAt(i)] |= (byte) (1 << i);
        for (int i = 7; i < word.length(); i++) fastCheck[word.charAt(i)] |= 128;

        if (word.length() == 1) {
            charCheck[word.charAt(0)] = true;
        } else {
            // Sets bit length-2, capped at 7; for 'abc' this is bit 1 of fastLength['a'].
            fastLength[word.charAt(0)] |= (byte) (1 << Math.min(7, word.length() - 2));
            endCheck[word.charAt(word.length() - 1)] = true;
            hash.add(word);
        }
    }


    public boolean hasWord(String text) {
        if (TextUtils.isEmpty(text)) return false;
        int add;
        for (int i = 0; i < text.length(); i += add) {
            add = 1;
            // Moves to a character whose bit 0 shows it can begin a word, stopping at the last
            // character.
            if (i > 0 || ((fastCheck[text.charAt(i)] & 1) == 0))
                while (i < text.length() - 1 && (fastCheck[text.charAt(i)] & 1) == 0) {
                    // skip to the next possible word start
                    i++;
                }

            char start = text.charAt(i);
            if (minWordLength == 1 && charCheck[start] == true) return true;
            for (int k = 1; k <= Math.min(maxWordLength, text.length() - i - 1); k++) {
                char finish = text.charAt(i + k);
                // Each scanned character that never begins a word adds one to add, so the next
                // outer step jumps past it.
                if ((fastCheck[finish] & 1) == 0) add++;
                if ((fastCheck[finish] & (1 << Math.min(k, 7))) == 0) break;

                // With 'abc' stored, scanning 'xabc' starts at 'a'. At k=2, 'c' has bit 2, length
                // 3 matches bit 1 of fastLength['a'], and 'c' ends a word, so 'abc' is looked up.
                if ((k + 1) >= minWordLength && ((1 << Math.min(k - 1, 7)) & fastLength[start]) > 0 && endCheck[finish])
                    if (hash.contains(text.substring(i, i + k + 1))) return true;
            }
        }
        return false;
    }

    String replaceWith(String text, char symbol) {
        char[] res = text.toCharArray();
        int add;
        for (int i = 0; i < text.length(); i += add) {
            add = 1;
            if (i > 0 || ((fastCheck[text.charAt(i)] & 1) == 0))
                while (i < text.length() - 1 && (fastCheck[text.charAt(i)] & 1) == 0) {
                    // skip to the next possible word start
                    i++;
                }

            char start = text.charAt(i);
            if (minWordLength == 1 && charCheck[start] == true) {
                res[i] = symbol;
                continue;
            }
            for (int k = 1; k <= Math.min(maxWordLength, text.length() - i - 1); k++) {
                char finish = text.charAt(i + k);
                if ((fastCheck[finish] & 1) == 0) add++;
                if ((fastCheck[finish] & (1 << Math.min(k, 7))) == 0) break;

                if ((k + 1) >= minWordLength && ((1 << Math.min(k - 1, 7)) & fastLength[start]) > 0 && endCheck[finish])
                    if (hash.contains(text.substring(i, i + k + 1))) {
                        // k grows from 1, so this masks the shortest stored word starting at i,
                        // then stops extending from that start.
                        for (int j = i; j < i + k + 1; j++) res[j] = symbol;
                        break;
                    }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (char c : res) sb.append(c);
        return sb.toString();
    }
}
