/*
 * Starts the Compose UI by setting MainApp as the activity's content. A small greeting composable
 * and a themed preview of it render a Hello line.
 */
package com.example.okoamkenya

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.example.okoamkenya.ui.theme.OkoaMkenyaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContent hands the whole UI to MainApp, so this activity keeps no screen state itself.
        setContent {
            MainApp()
        }
    }
}

@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    OkoaMkenyaTheme {
        Greeting("Android")
    }
}
