/*
 * Composable row that holds the confirm button and the product search field. On click, the button
 * expands selectedList into repeated products, passes them to onProductsSelected and then calls
 * onDismiss. The field writes each edit into searchText, and its trailing icon clears that text
 * and hides the keyboard.
 */
package com.example.sb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

class SelectionRowContent(
    private val onProductsSelected: (List<Product>) -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedList: SnapshotStateList<Pair<Product, Int>>,
    private val totalSelectedCount: State<Int>,
    private val searchText: MutableState<String>,
    private val keyboardController: SoftwareKeyboardController?
): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 8.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The button is enabled only while totalSelectedCount is above zero. The handler is
            // remembered with only the two callbacks as keys, and it holds selectedList by
            // reference, so it reads the list as it stands at click time.
            Button(
                onClick = remember(onProductsSelected,onDismiss) { SelectionConfirmClick(selectedList,onProductsSelected, onDismiss) },
                enabled = totalSelectedCount.value > 0,
                content = { Text("Добавить") }
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets the field take the width left after the button and spacer.
            // onValueChange is remembered with no keys, so it keeps the searchText state from the
            // first composition.
            OutlinedTextField(
                value = searchText.value,
                onValueChange = remember { SearchTextChange(searchText) },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                label = { Text("Поиск товара") },
                singleLine = true,
                trailingIcon = { SearchClearIconContent(keyboardController,searchText)() }
            )
        }
    }
}
