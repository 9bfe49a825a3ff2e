// Stand-in for Google's sign-in service: the user names an account and gets an unsigned ID token for it.
package signin.standin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.google.gson.JsonObject
import java.util.Base64

/**
 * Account picker: asks for the Google account's email and name and hands back an ID token for it.
 */
@Composable
fun GoogleSignInDialog(onIdToken: (String) -> Unit, onDismiss: () -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Choose a Google account") },
        text = {
            Column {
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Google Email") }, singleLine = true)
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Full Name") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { onIdToken(idTokenFor(email.trim(), name.trim())) }, enabled = email.isNotBlank()) {
                Text("Continue")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * Unsigned JWT "header.payload.signature" whose payload carries email, given_name, family_name
 * and name; the name is split at its first space.
 */
fun idTokenFor(email: String, name: String): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    fun part(json: JsonObject) = encoder.encodeToString(json.toString().toByteArray(Charsets.UTF_8))
    val header = JsonObject().apply { addProperty("alg", "none"); addProperty("typ", "JWT") }
    val payload = JsonObject().apply {
        addProperty("email", email)
        addProperty("given_name", name.substringBefore(" "))
        addProperty("family_name", name.substringAfter(" ", ""))
        addProperty("name", name)
    }
    // Google's real ID tokens are signed with Google's RS256 keys; here the header names alg none
    // and the last segment is a fixed text, so nothing signs the token.
    return "${part(header)}.${part(payload)}.${encoder.encodeToString("stand-in".toByteArray())}"
}
