/*
 * Covers word editing, trimming by character quality, the noise cleanup in cleanword and the sort
 * order of words. The words are built with characters 10 units wide, so every edge can be
 * predicted.
 */
package com.dalmezo.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class WordOCRTest {

  // A word on page 0 whose characters are 10 wide from x = 0, with the given qualities (90 when none are given).
  static WordOCR word(String str, int... quality) {
    WordOCR word = new WordOCR(str, 0, 0, 10 * str.length(), 20, 20, 12, false, 0, 0xffffff, false, 90, false, 0, 0, 0, 1, 1, 0, 0);
    for (int i = 0; i < str.length(); i++)
      word.chars.add(word.new CharOCR(str.substring(i, i + 1), 10 * i, 0, 10, 20, quality.length > 0 ? quality[i] : 90));
    return word;
  }

  static String chars(WordOCR word) {
    return word.chars.stream().map(c -> c.str).collect(Collectors.joining());
  }

  @Test
  public void wordEdits() {
    WordOCR hello = word("HelloWorld");
    // Splitting after five characters leaves "Hello" in hello and moves "World" to the returned
    // word, whose left edge is 5 × 10 = 50.
    WordOCR world = hello.split(5, true);
    assertEquals("Hello", hello.str);
    assertEquals("World", chars(world));
    assertEquals(50, world.xmin, 0.01);
    // Joining also adds the separator as a character, and the right edge grows to the second
    // word's 100.
    assertEquals("Hello World", hello.join(world, " "));
    assertEquals("Hello World", chars(hello));
    assertEquals(100, hello.xmax, 0.01);

    WordOCR amount = word("1234");
    assertEquals("12.34", amount.insertchar(2, "."));
    assertEquals("12.34", chars(amount));

    WordOCR back = word("1234**");
    // Keeping four characters returns the new right edge, 4 × 10 = 40.
    assertEquals(40, back.truncate(4), 0.01);
    assertEquals("1234|1234", back.str + "|" + chars(back));
    WordOCR front = word("**1234");
    // A negative count drops characters from the front, so the edges become 20 and 60 of the
    // original 0 to 60.
    front.truncate(-2);
    assertEquals("1234|1234", front.str + "|" + chars(front));
    assertEquals(20, front.xmin, 0.01);
    assertEquals(60, front.xmax, 0.01);

    // With qualities 30, 90, 90 and 30, only "1" and "2" are confident, so the result spans their
    // boxes, 10 to 30. With no confident character the answer is null.
    WordOCR sure = word("x12y", 30, 90, 90, 30).hiconf();
    assertEquals(10, sure.xmin, 0.01);
    assertEquals(30, sure.xmax, 0.01);
    assertNull(word("xy", 30, 30).hiconf());
  }

  @Test
  public void cleanwordDropsJunkAndTrimsNoise() {
    assertNull(AbstractOCR.cleanword(word("-.-"), null, null));
    assertNull(AbstractOCR.cleanword(word(":::::::::"), null, null));
    assertEquals("******", AbstractOCR.cleanword(word("******"), null, null));

    // noisecnt is static and shared across tests, so the check compares against its value from
    // before the call.
    int noise = AbstractOCR.noisecnt;
    WordOCR number = word("::1234.56''");
    // The leading "::" and trailing "''" are removed, leaving characters 2 to 8 and so edges 20
    // and 90. The count rises by one for this word.
    assertEquals("1234.56", AbstractOCR.cleanword(number, null, null));
    assertEquals("1234.56", chars(number));
    assertEquals(20, number.xmin, 0.01);
    assertEquals(90, number.xmax, 0.01);
    assertEquals(noise + 1, AbstractOCR.noisecnt);
    // a sign after the cents is kept, other noise after them goes
    assertEquals("12.34-", AbstractOCR.cleanword(word("12.34--"), null, null));
    assertEquals("12.34", AbstractOCR.cleanword(word("12.34.,"), null, null));
  }

  @Test
  public void wordsSortByPageThenBaselineThenLeftEdge() {
    List<WordOCR> words = new ArrayList<WordOCR>();
    String[] names = {"c", "b", "a", "d"};
    float[][] places = {{0, 30, 0}, {0, 20, 50}, {0, 20, 10}, {1, 10, 0}};
    for (int i = 0; i < names.length; i++) {
      WordOCR word = word(names[i]);
      word.pageno = (int) places[i][0];
      word.liney = places[i][1];
      word.xmin = places[i][2];
      words.add(word);
    }
    Collections.sort(words);
    // Sorted by page, then baseline, then left edge: a (0, 20, 10), b (0, 20, 50), c (0, 30, 0), d
    // (1, 10, 0).
    assertEquals("a b c d", words.stream().map(w -> w.str).collect(Collectors.joining(" ")));
  }
}
