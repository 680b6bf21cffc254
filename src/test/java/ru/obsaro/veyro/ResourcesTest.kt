/*
 * Robolectric checks. One confirms the application object is the manifest's app class. The other
 * confirms that every static int field in each nested R class resolves, through the app's
 * resources, to an entry and type with the same names as the field and its class.
 */
package ru.obsaro.veyro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Modifier

/** The committed R.java must name the same entries as the aapt-built resources, and the manifest names the app. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun applicationComesFromManifest() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app.javaClass.name, app is VeyroApp)
    }

    @Test
    fun everyIdInRMatchesItsEntry() {
        val resources = RuntimeEnvironment.getApplication().resources
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // Fields that are not static int, such as int arrays, are skipped.
                if (!Modifier.isStatic(field.modifiers) || field.type != Int::class.javaPrimitiveType) continue
                val id = field.getInt(null)
                // The label names the type, the field and the id as eight hex digits, so a failure
                // shows which entry is wrong.
                val label = "%s.%s 0x%08x".format(type.simpleName, field.name, id)
                assertEquals(label, field.name, resources.getResourceEntryName(id))
                assertEquals(label, type.simpleName, resources.getResourceTypeName(id))
                checked++
            }
        }
        // This check stops the test from passing when reflection finds no fields at all.
        assertTrue("no R fields found", checked > 0)
    }
}
