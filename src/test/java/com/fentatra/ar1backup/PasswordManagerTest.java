/*
 * Exercises PasswordManager's static API against a store under a temporary home folder: the format
 * check on passwords, how setting the active password records it in passwords.json, and how
 * archive names are matched to stored passwords. Each test first points user.home at a fresh
 * TempDir, because the store path is resolved from it.
 */
package com.fentatra.ar1backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The password store rules that password-protected backups and restores rest on. */
class PasswordManagerTest {
    @TempDir
    Path home;

    @BeforeEach
    void useTemporaryHome() {
        System.setProperty("user.home", home.toString());
    }

    @Test
    void passwordsAreFiveToFifteenLettersDigitsDotsOrCommas() {
        // Boundaries: 5 and 15 characters pass, 4 and 16 fail; a space is outside the allowed
        // characters, and null is rejected rather than throwing.
        assertTrue(PasswordManager.isValidPassword("ab.1,"));
        assertTrue(PasswordManager.isValidPassword("abcdefghij12345"));
        assertFalse(PasswordManager.isValidPassword("abcd"));
        assertFalse(PasswordManager.isValidPassword("abcdefghij123456"));
        assertFalse(PasswordManager.isValidPassword("abc d1"));
        assertFalse(PasswordManager.isValidPassword(null));
    }

    @Test
    void anInvalidPasswordIsIgnoredAndAReusedOneIsKeptOnce() throws Exception {
        // "bad!" fails validation, so it is ignored and the active password stays the empty
        // string.
        PasswordManager.setActivePassword("bad!");
        assertEquals("", PasswordManager.getActivePassword());
        PasswordManager.setActivePassword("first1");
        PasswordManager.setActivePassword("second2");
        PasswordManager.setActivePassword("first1");
        assertEquals("first1", PasswordManager.getActivePassword());
        String store = Files.readString(home.resolve("Documents/AR1 Backup PASSWORDS/passwords.json"));
        // Splitting on the entry and subtracting one counts how often it occurs; exactly one means
        // setting first1 a second time added no duplicate.
        assertEquals(1, store.split("\"password\": \"first1\"").length - 1, store);
    }

    @Test
    void anArchiveKeepsItsOwnPasswordAndOthersGetTheActiveOne() {
        PasswordManager.setActivePassword("first1");
        PasswordManager.addArchivePassword("A.zip", "first1");
        // unknown1 was never set active, so B.zip is not counted as protected and its lookup falls
        // back to the active password.
        PasswordManager.addArchivePassword("B.zip", "unknown1");
        PasswordManager.setActivePassword("second2");
        assertEquals("first1", PasswordManager.findPasswordForArchive("A.zip"));
        assertEquals("second2", PasswordManager.findPasswordForArchive("B.zip"));
        assertTrue(PasswordManager.isArchiveProtected("A.zip"));
        assertFalse(PasswordManager.isArchiveProtected("B.zip"));
        // The [Fav] prefix is ignored when an archive's password is looked up.
        assertEquals("first1", PasswordManager.findPasswordForArchive("[Fav]A.zip"), "a favourite keeps its password");
        assertTrue(PasswordManager.isArchiveProtected("[Fav]A.zip"));
    }
}
