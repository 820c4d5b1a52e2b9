/*
 * Tests BackupHelper's JSON backup, validation and restore, and its writes to a chosen folder,
 * under Robolectric with real shared preferences. Tests fill playlists, liked ids and settings,
 * create a backup, then wipe or alter state. They restore through restore(), which writes the text
 * to a temporary file and passes its file URI. Several expected messages and JSON keys are
 * compared through VMPPBridge.decryptString results rather than literals. Folder tests register
 * FolderDocumentsProvider over a temporary folder, as SettingsScreenTest does.
 */
package by.calritra.spotishkafly.util

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import by.calritra.spotishkafly.data.api.Api
import by.calritra.spotishkafly.data.entity.SongsModel
import by.calritra.spotishkafly.data.preferences.BackupPref
import by.calritra.spotishkafly.data.preferences.LocalPlaylist
import by.calritra.spotishkafly.data.preferences.LocalPlaylistPref
import by.calritra.spotishkafly.data.preferences.StreamQuality
import by.calritra.spotishkafly.data.preferences.addLikedSongId
import by.calritra.spotishkafly.data.preferences.getCrossfadeMs
import by.calritra.spotishkafly.data.preferences.getLikedSongIds
import by.calritra.spotishkafly.data.preferences.getUpdateRepoUrl
import by.calritra.spotishkafly.data.preferences.getWifiQuality
import by.calritra.spotishkafly.data.preferences.isLibraryGridView
import by.calritra.spotishkafly.data.preferences.setCrossfadeMs
import by.calritra.spotishkafly.data.preferences.setLibraryGridView
import by.calritra.spotishkafly.data.preferences.setUpdateRepoUrl
import by.calritra.spotishkafly.data.preferences.setWifiQuality
import kotlinx.coroutines.runBlocking
import noxid.fox.sckit.VMPPBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupHelperTest {
    @get:Rule val temp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Every one of the ten fields is set, so the round-trip equality below covers them all.
     */
    private val song = SongsModel(7, "Seven", "Album", "Singer", "cover:7", "seven singer", "sp7", true, 2000, "ar7")

    /**
     * restoreFromFileUri suspends, so runBlocking waits for it and returns its (success, message)
     * pair.
     */
    private fun restore(text: String) = runBlocking {
        BackupHelper.restoreFromFileUri(context, Uri.fromFile(temp.newFile().apply { writeText(text) }))
    }

    @Test
    fun backupRestoresIntoFreshInstall() {
        LocalPlaylistPref.savePlaylist(context, LocalPlaylist("local_pl_1", "One", "cover:1", listOf(song), 100))
        // A second playlist with no songs checks that empty playlists survive too.
        LocalPlaylistPref.savePlaylist(context, LocalPlaylist("local_pl_2", "Two", "", emptyList(), 200))
        addLikedSongId(context, "7")
        addLikedSongId(context, "8")
        setWifiQuality(context, StreamQuality.LOSSLESS)
        setCrossfadeMs(context, 4000)
        setLibraryGridView(context, true)
        setUpdateRepoUrl(context, "https://example.org/repo")
        val json = BackupHelper.createBackupJson(context)
        // Clearing these three preference files stands in for a fresh install. commit() finishes
        // before the reads that follow.
        listOf("local_playlists", "liked_songs", "settings").forEach { context.getSharedPreferences(it, 0).edit().clear().commit() }
        assertEquals(emptyList<LocalPlaylist>(), LocalPlaylistPref.getLocalPlaylists(context))
        // A non-null empty library is set so the later null check shows that the restore cleared
        // this cache.
        Api.HomeCache.setLibrary(emptyList())

        // The message counts the 2 saved playlists and the 2 liked ids, "7" and "8".
        assertEquals(true to "Restored 2 playlist(s) and 2" + VMPPBridge.decryptString(29159), restore(json))
        // Full equality, the nested song included, shows that nothing was lost in the JSON round
        // trip.
        assertEquals(LocalPlaylist("local_pl_1", "One", "cover:1", listOf(song), 100), LocalPlaylistPref.getLocalPlaylist(context, "local_pl_1"))
        assertEquals(2, LocalPlaylistPref.getLocalPlaylists(context).size)
        assertEquals(setOf("7", "8"), getLikedSongIds(context))
        assertEquals(StreamQuality.LOSSLESS, getWifiQuality(context))
        assertEquals(4000, getCrossfadeMs(context))
        assertTrue(isLibraryGridView(context))
        assertEquals("https://example.org/repo", getUpdateRepoUrl(context))
        assertNull(Api.HomeCache.library)
    }

    @Test
    fun validationAndRestoreFailures() {
        val good = BackupHelper.createBackupJson(context)
        assertNotNull(BackupHelper.validateBackupJson(good))
        // Replacing one value of the real backup with "other" is enough for validation to return
        // null; so is the unparsable "{".
        val other = good.replace(VMPPBridge.decryptString(29068), "other")
        assertNull(BackupHelper.validateBackupJson(other))
        assertNull(BackupHelper.validateBackupJson("{"))
        // The foreign backup and the empty file fail with different messages.
        assertEquals(false to VMPPBridge.decryptString(29060), restore(other))
        assertEquals(false to VMPPBridge.decryptString(29258), restore(""))
    }

    @Test
    fun restoreIsPartialAndSkipsUnknownQualities() {
        // `d` only shortens the repeated decryptString calls in the JSON below.
        val d = VMPPBridge::decryptString
        // The second playlist has no songs array: the first stays restored, the rest is not applied.
        val broken = """{"${d(29038)}":"${d(27372)}","${d(316)}":"${d(29068)}","${d(22665)}":1,"${d(2402)}":{
            "${d(29037)}":[{"${d(434)}":"local_pl_a","${d(298)}":"A","${d(244)}":[]},{"${d(434)}":"local_pl_b","${d(298)}":"B"}],
            "${d(29035)}":[5]}}"""
        val result = restore(broken)
        // Restore reports failure, and its message starts with the prefix checked below.
        assertFalse(result.first)
        assertTrue(result.second.startsWith(d(29229)))
        // Only playlist "a" was written before the restore stopped at "b", and the liked id 5
        // later in the file was never applied.
        assertEquals(listOf("local_pl_a"), LocalPlaylistPref.getLocalPlaylists(context).map { it.id })
        assertEquals(emptySet<String>(), getLikedSongIds(context))

        val unknownQuality = """{"${d(29038)}":"${d(27372)}","${d(316)}":"${d(29068)}","${d(22665)}":1,"${d(2402)}":{
            "${d(2698)}":{"${d(29033)}":"ULTRA","${d(29025)}":3000}}}"""
        // An unknown quality name does not fail the restore. Quality then reads HIGH while the
        // crossfade of 3000 is still applied.
        assertTrue(restore(unknownQuality).first)
        assertEquals(StreamQuality.HIGH, getWifiQuality(context))
        assertEquals(3000, getCrossfadeMs(context))
    }

    @Test
    fun backupsGoToTheChosenFolder() = runBlocking {
        // With no folder stored, writing fails, the manual backup fails with its message, and a
        // null URI gets a fixed display name.
        assertFalse(BackupHelper.writeBackupToDirectory(context, "x.json", "{}"))
        assertEquals(false to VMPPBridge.decryptString(29032), BackupHelper.performManualBackup(context))
        assertEquals(VMPPBridge.decryptString(29352), BackupHelper.getFolderDisplayName(context, null))

        FolderDocumentsProvider.root = temp.newFolder("Backups")
        Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, FolderDocumentsProvider.AUTHORITY)
        BackupPref.setDirectoryUri(context, FolderDocumentsProvider.treeUri.toString())
        // A folder is set but auto backup is still off, so the auto backup returns false.
        assertFalse(BackupHelper.performAutoBackup(context))
        BackupPref.setAutoBackupEnabled(context, true)
        addLikedSongId(context, "3")

        // With auto backup enabled, one manual backup leaves two files: the auto file, found by
        // its fixed name, and the manual one, which is whichever file remains.
        val (ok, message) = BackupHelper.performManualBackup(context)
        assertTrue(message, ok)
        val files = FolderDocumentsProvider.root.listFiles()!!.associateBy { it.name }
        val auto = files.getValue(VMPPBridge.decryptString(28962))
        val manual = files.values.single { it != auto }
        // The message carries the manual file's name and the folder's display name.
        assertEquals("Backup saved as ${manual.name} in Backups", message)
        assertTrue(manual.name.startsWith(VMPPBridge.decryptString(29003)))
        assertNotNull(BackupHelper.validateBackupJson(manual.readText()))

        // The auto backup keeps one file and overwrites it.
        addLikedSongId(context, "4")
        // The second auto backup overwrites its file in place: still 2 files, and its liked array
        // now has 2 entries, "3" and "4".
        assertTrue(BackupHelper.performAutoBackup(context))
        assertEquals(2, FolderDocumentsProvider.root.list()!!.size)
        val liked = BackupHelper.validateBackupJson(File(FolderDocumentsProvider.root, auto.name).readText())!!
            .getJSONObject(VMPPBridge.decryptString(2402)).getJSONArray(VMPPBridge.decryptString(29035))
        assertEquals(2, liked.length())
    }
}
