package net.alnero.alien20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.GameState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

	@Test
	public void nickTakesLettersAndDigitsOnly() {
		assertTrue(GameState.isValidNick("Ripley426"));
		for (String nick : new String[] {"Ellen Ripley", "a;b", "Říp", "<b>"}) {
			assertFalse(nick, GameState.isValidNick(nick));
		}
	}

	@Test
	public void bestScoresAndTagsPackAndReadBackPerMap() {
		GameState.unpackBestScores("");
		GameState.unpackScoreIdTags("");
		assertEquals(0L, (long) GameState.bestScores[1]);
		assertEquals("", GameState.scoreIdTags[1]);
		GameState.bestScores[1] = 532100L;
		GameState.scoreIdTags[1] = "K9Q2ZX7A";
		GameState.packBestScores();
		GameState.packScoreIdTags();
		assertEquals("532100;", GameState.bestScoresData);
		assertEquals("K9Q2ZX7A;", GameState.scoreIdTagsData);
		GameState.bestScores[1] = 0L;
		GameState.unpackBestScores(GameState.bestScoresData);
		GameState.unpackScoreIdTags(GameState.scoreIdTagsData);
		assertEquals(532100L, (long) GameState.bestScores[1]);
		assertEquals("K9Q2ZX7A", GameState.scoreIdTags[1]);
	}
}
