/*
 * Runs a single-activity Compose app that picks its screen by a plain string route instead of a
 * navigation library. MainActivity passes the activity's back dispatcher into OrderApp, which
 * remembers the current route and the order items gathered so far. MenuScreen reports a route
 * string through its callback. OrderApp stores that route, and the when block recomposes to the
 * matching screen. Every other screen's onBack sets the route back to "menu".
 */
package com.example.sb

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dispatcher is passed down, but only the order-history screen receives it; the other
        // screens get just an onBack callback.
        setContent { OrderApp(onBackPressedDispatcher) }
    }
}

@Composable
fun MenuScreen(onNavigate: (String) -> Unit) {
    // Each pair maps a route to its button label, and each route string must match a branch of
    // OrderApp's when.
    listOf(
        "addOrder" to "Нове замовлення",
        "viewOrder" to "Історія замовлень",
        "clients" to "Клієнти",
        "seting" to "Налаштування"
    ).forEach { (route, label) ->
        Button(
            onClick = { onNavigate(route) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 8.dp)
        ) {
            Text(label)
        }
    }
}

@Composable
fun OrderApp(onBackPressedDispatcher: OnBackPressedDispatcher) {
    var currentScreen by remember { mutableStateOf("menu") }
    // The list survives recomposition and grows through addAll on each added order; nothing here
    // removes items.
    var orderItems by remember { mutableStateOf(mutableListOf<OrderItem>()) }

    Scaffold() { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                ,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A route with no matching branch renders an empty column, since the when has no else
            // branch.
            when (currentScreen) {
                "menu" -> MenuScreen(onNavigate = { screen -> currentScreen = screen })
                "viewOrder" -> ViewOrderScreen(orderItems = orderItems, onBack = { currentScreen = "menu" }, onBackPressedDispatcher = onBackPressedDispatcher )
                "addOrder" -> AddOrderScreen(
                    onOrderAdded = { selectedItems -> orderItems.addAll(selectedItems)
                        currentScreen="viewOrder"
                    },
                    onBack = { currentScreen = "menu" }
                )
                "clients" -> ClientsScreen(onBack = { currentScreen = "menu" })
                "seting" -> SettingsScreen(onBack = { currentScreen = "menu" })


            }
        }
    }
}
