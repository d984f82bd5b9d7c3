package com.garvimex

import java.awt.GraphicsEnvironment
import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * The save dialog for an .ecl config file, starting in the downloads folder with [suggestedName].
 * Returns the chosen file (".ecl" added when missing), or null on cancel or with no display.
 */
fun pickSaveEclFile(suggestedName: String): File? {
    if (GraphicsEnvironment.isHeadless()) return null
    var result: File? = null
    val show = {
        val chooser = JFileChooser(StoragePaths.downloadsDir()).apply {
            dialogType = JFileChooser.SAVE_DIALOG
            fileFilter = FileNameExtensionFilter("ECL", "ecl")
            selectedFile = File(currentDirectory, suggestedName)
        }
        if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            val f = chooser.selectedFile
            result = if (f.name.endsWith(".ecl", ignoreCase = true)) f else File(f.parentFile, f.name + ".ecl")
        }
    }
    if (SwingUtilities.isEventDispatchThread()) show() else SwingUtilities.invokeAndWait(show)
    return result
}
