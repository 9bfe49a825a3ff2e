package com.example.okoamkenya.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.okoamkenya.model.auth.User
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

/**
 * Initials avatar, name, email and the profile completion bar. Tapping the avatar runs
 * onChangePhotoClick.
 */
@Composable
internal fun CompactProfileHeader(
    user: User,
    profileCompletion: Int,
    onChangePhotoClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(OkoaMkenyaTheme.colors.primary)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(OkoaMkenyaTheme.colors.onPrimary, CircleShape)
                    .clickable(onClick = onChangePhotoClick),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "${user.firstName.take(1)}${user.lastName.take(1)}".uppercase(),
                    style = MaterialTheme.typography.titleLarge,
                    color = OkoaMkenyaTheme.colors.primary
                )
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(
                    text = user.fullName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = OkoaMkenyaTheme.colors.onPrimary
                )
                Text(
                    text = user.email,
                    style = MaterialTheme.typography.bodySmall,
                    color = OkoaMkenyaTheme.colors.onPrimary
                )
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "Profile $profileCompletion% complete",
            style = MaterialTheme.typography.bodySmall,
            color = OkoaMkenyaTheme.colors.onPrimary
        )
        Spacer(modifier = Modifier.height(4.dp))
        LinearProgressIndicator(
            progress = { profileCompletion / 100f },
            modifier = Modifier.fillMaxWidth(),
            color = OkoaMkenyaTheme.colors.onPrimary
        )
    }
}
