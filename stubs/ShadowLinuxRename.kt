// Stand-in, for the tests only: under Robolectric, android.system.Os.rename reaches libcore's native
// Linux.rename, which does nothing on the JVM. This shadow moves the file atomically instead, as the
// device does. Robolectric's ShadowOs is final, so this extends its shadow of that Linux class,
// ShadowLinux, whose other members stay.
package stubs

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowLinuxRename : ShadowLinux() {
    @Implementation
    fun rename(oldPath: String, newPath: String) {
        Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE)
    }
}
