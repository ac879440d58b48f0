package flipboard.service

import android.content.ContentValues
import flipboard.model.TocSection
import json.JsonSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Job 33: the users database (users-v6.db) made by UsersDatabaseHelper: its tables, sections written
 * and read back as the app reads them, and UserRowsDeleteTask deleting one user's rows.
 */
@RunWith(RobolectricTestRunner::class)
class UsersDatabaseHelperTest {
    private val manager = FlipboardManager.initialize(RuntimeEnvironment.getApplication())
    private val db = UsersDatabaseHelper(10, "magazines(id INTEGER PRIMARY KEY, uid TEXT, descriptor BLOB)", manager.context).writableDatabase

    private fun user(uid: String) = User2(manager.udid).apply { userId = uid }

    private fun addSection(uid: String, pos: Int, remoteId: String?) = db.insert("sections", null, ContentValues().apply {
        put("uid", uid)
        put("pos", pos)
        put("descriptor", remoteId?.let { JsonSerializer.toJson(TocSection(it))!!.toByteArray() })
    })

    private fun sectionsOf(uid: String): List<Section?> =
        db.query("sections", null, "uid = ?", arrayOf(uid), null, null, "pos").use { c ->
            List(c.count) { c.moveToNext(); Section.fromStorage(DataHolder(c)) }
        }

    @Test
    fun createsTheTablesStoresSectionsAndDeletesOneUsersRows() {
        val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { c ->
            List(c.count) { c.moveToNext(); c.getString(0) }
        }
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("users-v6.db").exists())
        assertTrue(tables.containsAll(listOf("accounts", "sections", "userstate", "magazines")))

        val scienceId = addSection("100", 1, "flipboard/topic%2Fscience")
        addSection("100", 0, "flipboard/topic%2Ftechnology")
        addSection("200", 0, "flipboard/topic%2Ftravel")
        addSection("300", 0, null)

        val sections = sectionsOf("100")
        assertEquals(listOf("flipboard/topic%2Ftechnology", "flipboard/topic%2Fscience"), sections.map { it!!.remoteId })
        assertEquals(listOf(0, 1), sections.map { it!!.getPosition() })
        assertEquals(scienceId.toInt(), sections[1]!!.rowId())
        assertEquals("sections", sections[1]!!.tableName())
        // a row without its descriptor is no section
        assertEquals(listOf(null), sectionsOf("300"))

        UserRowsDeleteTask(user("100"), manager, "sections").run(db, "sections")
        assertEquals(emptyList<Section?>(), sectionsOf("100"))
        assertEquals(listOf("flipboard/topic%2Ftravel"), sectionsOf("200").map { it!!.remoteId })
    }
}
