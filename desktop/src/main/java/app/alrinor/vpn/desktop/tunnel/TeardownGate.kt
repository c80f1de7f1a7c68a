package app.alrinor.vpn.desktop.tunnel

/**
 * Пропускает холостую чистку туннеля: чистка зовётся, только если после
 * создания или последнего [starting] её ещё не было.
 */
class TeardownGate {
    /** Чистка ещё нужна. */
    @Volatile
    private var dirty = true

    /** Помечает, что чистка снова нужна. */
    fun starting() {
        dirty = true
    }

    /**
     * Зовёт [cleanup], если чистка нужна, и после успешного вызова помечает,
     * что она сделана.
     *
     * @return `true`, если [cleanup] был вызван.
     */
    fun stop(cleanup: () -> Unit): Boolean {
        if (!dirty) return false

        // If cleanup throws, dirty stays true and the next stop retries it.
        cleanup()
        dirty = false
        return true
    }
}
