/*
 * Shows four full-width text fields, stacked top to bottom, for an order item's name, price,
 * weight and quantity. Each field is bound both ways to a MutableState string that the caller
 * owns. Input stays as raw text: the caller parses and validates it, then passes the quantity
 * result in as isQuantityValid, which is used here only to mark the quantity field.
 */
package com.example.sb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Holds no state of its own: each keystroke writes straight into the passed state, and the
 * caller's recomposition decides what each field shows.
 */
@Composable
fun AddOrderFields(
    isQuantityValid: Boolean,
    editedName: MutableState<String>,
    editedPrice: MutableState<String>,
    editedWeight: MutableState<String>,
    editedQuantity: MutableState<String>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        OutlinedTextField(
            value = editedName.value,
            onValueChange = { editedName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Назва товару") }
        )
        OutlinedTextField(
            value = editedPrice.value,
            onValueChange = { editedPrice.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Ціна за одиницю") }
        )
        OutlinedTextField(
            value = editedWeight.value,
            onValueChange = { editedWeight.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Вага (кг/уп.)") }
        )
        // Only this field can show an error state; the other three accept any text.
        OutlinedTextField(
            value = editedQuantity.value,
            onValueChange = { editedQuantity.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Кількість") },
            // An empty field is not flagged, only a filled-in invalid quantity
            isError = !isQuantityValid && editedQuantity.value.isNotEmpty()
        )
    }
}
