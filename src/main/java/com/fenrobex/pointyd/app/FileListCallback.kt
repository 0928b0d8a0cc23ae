/*
 * Turns a FileGroup reply into a React Native map. The map holds a fileList array of per-file maps
 * plus a count.
 */
package com.fenrobex.pointyd.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.rallero.ble.Callback
import app.ble.audio.FileChunk
import app.ble.audio.FileGroup

class FileListCallback(
    private val promise: Promise
) : Callback<FileGroup> {

    override fun onSuccess(fileGroup: FileGroup) {
        val resultMap = Arguments.createMap()
        val filesArray = Arguments.createArray()

        // A null files list yields an empty fileList array, not an error.
        fileGroup.files?.forEach { fileChunk: FileChunk ->
            val fileMap = Arguments.createMap().apply {
                putInt("sessionId", fileChunk.sessionId)
                putInt("fileSize", fileChunk.fileSize)
                putInt("scene", fileChunk.scene)
                // createTime is filled from sessionId as a double, so it holds the same number.
                // For example, sessionId 1700 gives createTime 1700.0.
                putDouble("createTime", fileChunk.sessionId.toDouble())
            }
            filesArray.pushMap(fileMap)
        }

        resultMap.apply {
            putArray("fileList", filesArray)
            // count comes from chunkCount, not from the number of entries pushed, so the two
            // values can differ.
            putInt("count", fileGroup.chunkCount)
        }

        promise.resolve(resultMap)
    }

    override fun onError(t: Throwable) {
        promise.reject("E_GET_FILES_FAILED", "获取文件列表失败: ${t.message}", t)
    }
}
