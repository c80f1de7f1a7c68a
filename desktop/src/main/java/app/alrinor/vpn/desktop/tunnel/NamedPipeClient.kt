/*
 * Sends one UTF-8 request over an existing Windows named pipe and returns the reply text. transact
 * opens the pipe for read and write, writes the request, then reads in chunks until a blank line
 * appears, a read returns zero bytes or a read fails. The handle is closed in every case.
 */
package app.alrinor.vpn.desktop.tunnel

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Минимальный клиент Windows named pipe: одна транзакция запрос→ответ поверх байт-канала.
 */
object NamedPipeClient {

    fun transact(pipePath: String, request: String): String {
        val handle = Kernel32.INSTANCE.CreateFile(
            pipePath,
            WinNT.GENERIC_READ or WinNT.GENERIC_WRITE,
            0,
            null,
            WinNT.OPEN_EXISTING,
            0,
            null,
        )
        // Nothing is opened on this path, so the exception is thrown before the try that closes
        // the handle.
        if (handle == WinBase.INVALID_HANDLE_VALUE) {
            throw IOException("open pipe failed ($pipePath): err=${Kernel32.INSTANCE.GetLastError()}")
        }
        try {
            val bytes = request.toByteArray(Charsets.UTF_8)
            val written = IntByReference()
            if (!Kernel32.INSTANCE.WriteFile(handle, bytes, bytes.size, written, null)) {
                throw IOException("write pipe failed: err=${Kernel32.INSTANCE.GetLastError()}")
            }
            val buf = ByteArray(16 * 1024)
            val read = IntByReference()
            val out = ByteArrayOutputStream()
            // If ReadFile fails or yields no bytes, the loop ends and the text gathered so far is
            // returned, even without the blank-line terminator.
            while (Kernel32.INSTANCE.ReadFile(handle, buf, buf.size, read, null) && read.value > 0) {
                out.write(buf, 0, read.value)
                // конец ответа — пустая строка
                if (out.toString(Charsets.UTF_8.name()).contains("\n\n")) break
            }
            return out.toString(Charsets.UTF_8.name())
        } finally {
            Kernel32.INSTANCE.CloseHandle(handle)
        }
    }
}
