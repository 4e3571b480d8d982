package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.UserEntity

/** State of the supervisor check: the users allowed to authorise, the one picked and the password typed. */
data class AuthState(
    val isOpen: Boolean = false,
    val authUsers: List<UserEntity> = emptyList(),
    val selectedAuthUser: UserEntity? = null,
    val authPasswordInput: String = "",
    val authError: String? = null,
    val errorMessage: String? = null
)

/** Asks a user with the needed right to authorise an action with their password. */
@Composable
fun AuthorizationDialog(
    state: AuthState,
    onUserSelected: (UserEntity) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    if (!state.isOpen) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Otorisasi") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.authUsers.isEmpty()) Text("Tidak ada user yang berhak mengotorisasi.")
                state.authUsers.forEach { user ->
                    Row(
                        Modifier.fillMaxWidth().selectable(state.selectedAuthUser?.id == user.id) { onUserSelected(user) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = state.selectedAuthUser?.id == user.id, onClick = { onUserSelected(user) })
                        Text(user.userName ?: user.userId)
                    }
                }
                OutlinedTextField(
                    value = state.authPasswordInput,
                    onValueChange = onPasswordChange,
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardActions = KeyboardActions(onDone = { onConfirm() }),
                    modifier = Modifier.fillMaxWidth()
                )
                (state.authError ?: state.errorMessage)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { Button(onClick = onConfirm, enabled = state.selectedAuthUser != null) { Text("Otorisasi") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } }
    )
}
