/*
 * Writes a segment row and the consent DataStore file, then exports both with a password to a file
 * in the app's external Downloads directory. It deletes both, imports with a wrong password and
 * then the right one, and compares what comes back.
 */
package com.norvotia.followread.data.backup

import android.net.Uri
import android.os.Environment
import com.norvotia.followread.TestHost
import com.norvotia.followread.TestHost.app
import com.norvotia.followread.data.ConsentStore
import com.norvotia.followread.data.local.AppDatabase
import com.norvotia.followread.data.local.LocalSegmentEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/** The encrypted .juke backup: export, lose the data, import it back. */
@RunWith(RobolectricTestRunner::class)
class LocalBackupTest {

    @Test
    fun exportThenImportRestoresRoomRowsAndDataStoreFiles() = runBlocking {
        TestHost.resetConsent()
        val downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        // Gives the Downloads directory's StatFs a block count and free blocks, so any free-space
        // query there reports room.
        ShadowStatFs.registerStats(downloads, 1_000_000, 500_000, 500_000)
        val segment = LocalSegmentEntity(7, "pub-7", 1, "Kept in the backup.", 0.0, 2.5)
        var db = AppDatabase.getInstance(app)
        db.segmentDao().insertAll(listOf(segment))
        ConsentStore(app).recordConsent()
        val consentFile = File(app.filesDir, "datastore/legal_consent.preferences_pb")
        // Kept so the restored file can be compared byte for byte.
        val consentBytes = consentFile.readBytes()

        val backup = File(downloads, "backup.juke")
        val stats = backup.outputStream().use { LocalBackupExporter.export(app, db, it, "pass-1234").getOrThrow() }
        assertTrue(stats.entryCount >= 2)

        db.segmentDao().deleteAll()
        consentFile.delete()
        // The failing import runs first, so any rows it left behind would show up as extras in the
        // single-row comparison below.
        assertTrue(LocalBackupImporter.import(app, db, Uri.fromFile(backup), "wrong-pass").isFailure)
        LocalBackupImporter.import(app, db, Uri.fromFile(backup), "pass-1234").getOrThrow()

        // Read from getInstance again after the import instead of reusing the old reference.
        db = AppDatabase.getInstance(app)
        // The merge inserts restored rows under new ids.
        assertEquals(listOf(segment.copy(id = 0)), db.segmentDao().getByMaterialPublicId("pub-7").map { it.copy(id = 0) })
        assertArrayEquals(consentBytes, consentFile.readBytes())
        db.close()
    }
}
