/*
 * Shows the user's saved invoices in a single tab and lets them open, edit, delete or export each
 * one through dialogs. Remembered flags drive every dialog, and each handler follows the same
 * order: set showProgress, call an OrderViewModel method, then clear the flag in its callback and
 * store either an error message or the result. Success callbacks that change files call
 * loadSavedOrders again so the list reflects them. While showProgress is true, only the blocking
 * progress dialog is composed.
 */
package com.example.sb

import android.widget.Toast
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Screen entry point: the list shown comes from the view model's saved orders, read from storage
 * with the Android context.
 */
@Composable
fun ViewOrderScreen(orderItems: List<OrderItem>, onBack: () -> Unit, onBackPressedDispatcher: OnBackPressedDispatcher) {
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so it and its
    // loaded orders persist across recompositions.
    val viewModel: OrderViewModel = viewModel()
    // With only one entry in tabs, the index can only become 0, so the list branch below is always
    // shown.
    val tabIndex = remember { mutableStateOf(0) }
    val tabs = listOf("Історія накладних")
    // Non-null means the details dialog is open for this order; it is cleared on dismiss or after
    // a successful save.
    val selectedOrderDetails = remember { mutableStateOf<Order?>(null) }
    val showDeleteConfirmationDialog = remember { mutableStateOf(false) }
    // The delete dialog needs both this name and showDeleteConfirmationDialog; the name is not
    // cleared afterwards, so the flag alone hides the dialog.
    val orderToDeleteFileName = remember { mutableStateOf<String?>(null) }

    val showExportDialog = remember { mutableStateOf(false) }
    // Holds the order already loaded for export; the format dialog requires it to be non-null
    // together with showExportDialog.
    val orderToExport = remember { mutableStateOf<Order?>(null) }

    val showProgress = remember { mutableStateOf(false) }
    // A non-null value opens the error dialog, and pressing OK or dismissing it sets the value
    // back to null.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // The Unit key runs this only when the screen first enters composition, not on recomposition;
    // later reloads are triggered explicitly after a delete or save.
    LaunchedEffect(Unit) {
        viewModel.loadSavedOrders(context)
    }

    // Перехоплюємо системну кнопку "Назад"
    BackHandler(enabled = true, onBack = onBack)


    // Показуємо ProgressDialog поверх усього, якщо showProgress == true
    if (showProgress.value) {
        // The empty onDismissRequest means back or an outside tap cannot close it, so every
        // callback below must reset showProgress on both success and failure.
        AlertDialog(
            onDismissRequest = { /* не закриваємо вручну */ },
            confirmButton = {},
            title = { Text("Зачекайте...") },
            text = { CircularProgressIndicator() }
        )
        // Returning early skips the error dialog, the list and the other dialogs while an
        // operation runs; they are composed again once the flag clears.
        return
    }

    // Показуємо помилки (якщо не null), і можемо закрити по кліку «OK»
    errorMessage.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { errorMessage.value = null },
            confirmButton = {
                Button(onClick = { errorMessage.value = null }) { Text("OK") }
            },
            title = { Text("Помилка") },
            text = { Text(msg) }
        )
    }

    // The delete, export and details dialogs are composed inside this column after the list, so
    // each one is shown only when its own condition holds.
    Column(modifier = Modifier
        .fillMaxSize()
        .padding(16.dp)) {
        // The selected index drives which tab is highlighted; clicking a tab writes its position
        // back into tabIndex.
        TabRow(selectedTabIndex = tabIndex.value) {
            tabs.forEachIndexed { idx, title ->
                Tab(
                    selected = tabIndex.value == idx,
                    onClick = { tabIndex.value = idx },
                    text = { Text(title) }
                )
            }
        }
        // Separates the tab row from the invoice list below it.
        Spacer(Modifier.height(16.dp))
        // Sorting runs on every recomposition, so any reload of savedOrders is reflected in the
        // new order.
        if (tabIndex.value == 0) {
            // Сортуємо накладні за номером з найбільшим у найвищі
            val sortedOrders = viewModel.savedOrders.sortedByDescending { order ->
                order.invoiceNumber
            }
            // Each callback gets the order's file name; selecting and exporting both load the full
            // order first, through loadOrderDetails, whose result arrives as an order and error
            // pair.
            SavedInvoicesView(
                savedOrders = sortedOrders,
                onOrderSelected = { fileName ->
                    // Перед завантаженням, показуємо ProgressDialog
                    showProgress.value = true
                    viewModel.loadOrderDetails(
                        context = context,
                        fileName = fileName,
                        onLoaded = { (order, error) ->
                            showProgress.value = false
                            if (error != null) {
                                // A load error leaves selectedOrderDetails unchanged, so no
                                // details dialog opens.
                                errorMessage.value = error
                            } else {
                                // Setting this value makes the details dialog at the end of the
                                // column appear on the next recomposition.
                                selectedOrderDetails.value = order
                            }
                        }
                    )
                },
                onDeleteOrderRequested = { fileName ->
                    orderToDeleteFileName.value = fileName
                    showDeleteConfirmationDialog.value = true
                },
                onExportOrderRequested = { fileName ->
                    // Перед завантаженням для експорту, показуємо спірнр
                    showProgress.value = true
                    viewModel.loadOrderDetails(
                        context = context,
                        fileName = fileName,
                        onLoaded = { (order, error) ->
                            showProgress.value = false
                            if (error != null) {
                                // On failure the export dialog is not opened and orderToExport
                                // keeps its previous value.
                                errorMessage.value = error
                            } else {
                                // The order is stored before the flag is raised, because the
                                // export dialog requires both values.
                                orderToExport.value = order
                                showExportDialog.value = true
                            }
                        }
                    )
                }
            )
        }
        // Діалог підтвердження видалення
        if (showDeleteConfirmationDialog.value && orderToDeleteFileName.value != null) {
            // Confirming turns on progress, which hides this dialog through the early return; both
            // callbacks then clear the flag, so the dialog does not come back afterwards.
            AlertDialog(
                onDismissRequest = { showDeleteConfirmationDialog.value = false },
                title = { Text("Видалити накладну") },
                text = { Text("Ви впевнені, що хочете видалити цю накладну?") },
                confirmButton = {
                    Button(onClick = {
                        // Включаємо прогрес на час видалення
                        showProgress.value = true
                        // Викликаємо view model
                        viewModel.deleteOrder(
                            context = context,
                            fileName = orderToDeleteFileName.value!!,
                            onDeleted = {
                                // Після видалення викликаємо повторне завантаження списку
                                viewModel.loadSavedOrders(context)
                                showProgress.value = false
                                showDeleteConfirmationDialog.value = false
                            },
                            onError = { err ->
                                showProgress.value = false
                                errorMessage.value = err
                                showDeleteConfirmationDialog.value = false
                            }
                        )
                    }) { Text("Видалити") }
                },
                dismissButton = {
                    Button(onClick = { showDeleteConfirmationDialog.value = false }) { Text("Скасувати") }
                }
            )
        }

        // Діалог підтвердження експорту
        if (showExportDialog.value && orderToExport.value != null) {
            // Excel is the only format offered; the export flag is cleared in both callbacks, so
            // the dialog closes after any outcome.
            AlertDialog(
                onDismissRequest = { showExportDialog.value = false },
                title = { Text("Виберіть формат") },
                text = { Text("Оберіть, у якому форматі експортувати накладну:") },
                confirmButton = {
                    Button(onClick = {
                        // Показуємо прогрес
                        showProgress.value = true

                        // Викликаємо метод в ViewModel
                        viewModel.generateExcelFile(
                            context = context,
                            order = orderToExport.value!!,
                            onSaved = { saved ->
                                // Після збереження сховуємо прогрес
                                showProgress.value = false
                                showExportDialog.value = false
                                if (saved) {
                                    // Reported as a toast, not through errorMessage, because the
                                    // callback completed and only reported that the file was not
                                    // saved.
                                    Toast.makeText(
                                        context,
                                        "Файл експортовано в папку Documents/Накладні",
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    // The toast uses the screen's context, as the success path
                                    // does.
                                    Toast.makeText(
                                        context,
                                        "Не вдалося зберегти файл",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }

                            },
                            onError = { err ->
                                showProgress.value = false
                                errorMessage.value = err
                                showExportDialog.value = false
                            }
                        )
                    }) { Text("Excel") }
                },
                dismissButton = {
                    Button(onClick = { showExportDialog.value = false }) { Text("Скасувати") }
                }
            )
        }

        // Деталі замовлення
        val details = selectedOrderDetails.value
        // Kept in a local val so the smart cast to non-null applies inside the call.
        if (details != null) {
            // On a successful save the list is reloaded and the dialog is closed; on failure
            // selectedOrderDetails stays set, so the dialog reappears behind the error once
            // progress ends.
            OrderDetailsDialog(
                order = details,
                onDismiss = { selectedOrderDetails.value = null },
                onOrderUpdated = { updated ->
                    // Коли користувач зберігає змінений Order, викликаємо saveUpdatedOrder
                    showProgress.value = true
                    viewModel.saveUpdatedOrder(
                        context = context,
                        updatedOrder = updated,
                        onResult = { err ->
                            showProgress.value = false
                            if (err == null) {
                                // Після успішного збереження оновлюємо список накладних
                                viewModel.loadSavedOrders(context)

                                // Закриваємо details‐діалог
                                selectedOrderDetails.value = null
                            } else {
                                // Помилка при збереженні
                                errorMessage.value = err
                            }
                        }
                    )
                }
            )
        }
    }
}
