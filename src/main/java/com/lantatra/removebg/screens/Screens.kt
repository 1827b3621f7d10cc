/*
 * Draws the home flow's Compose screens: main, pre-editor, editor, settings, paywall and web view.
 * Each screen takes the shared HomeViewModel and, where it has one, its typed route argument. User
 * actions go back through view model calls (showPaywall, openEditor, openWebView, purchaseProduct)
 * or straight to the NavController. The editor also keeps its own EditorViewModel, whose uiState
 * flow both renders the panels and receives every change as a copy of the state. Picked images are
 * first copied into the cache, so later screens get a plain file path instead of a content URI.
 */
package com.lantatra.removebg.screens

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lantatra.removebg.App
import com.lantatra.removebg.R
import com.lantatra.removebg.navigation.screens.HomeScreens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.ActionCoroutine
import unnamed.AspectRatio
import unnamed.BackgroundColor
import unnamed.CloseButtonState
import unnamed.ComposeContentLambda
import unnamed.EditorCategory
import unnamed.EditorUiState
import unnamed.EditorUtils
import unnamed.HomeViewModel
import unnamed.PaywallSource
import unnamed.PaywallType
import unnamed.RecordedContent
import unnamed.UiModifier
import java.io.File

@Composable
private fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(16.dp), Alignment.CenterHorizontally, content)

@Composable
private fun Title(res: Int) = Text(stringResource(res), style = MaterialTheme.typography.headlineSmall)

@Composable
private fun PickedImage(path: String?, modifier: Modifier = Modifier) {
    // Keyed on path, so decoding runs once per path; a null path or an undecodable file yields
    // null, and then nothing is drawn.
    val bitmap = remember(path) { path?.let { BitmapFactory.decodeFile(it) }?.asImageBitmap() }
    if (bitmap != null) Image(bitmap, null, modifier)
}

// Copies the picked content into the cache and gives the copy's path.
private fun copyToCache(context: Context, uri: Uri): String? =
    context.contentResolver.openInputStream(uri)?.use { input ->
        File(context.cacheDir, "picked_image").also { file -> file.outputStream().use { input.copyTo(it) } }.path
    }

@Composable
fun MainScreen(viewModel: HomeViewModel, navHostController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Tag 8 opens the pre-editor with the picked image's path, or posts an error when there is none.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val path = uri?.let { copyToCache(context, it) }
        // A cancelled picker gives a null uri, and a stream the resolver cannot open gives a null
        // path; both reach the coroutine as null.
        scope.launch(block = ActionCoroutine(path, viewModel, null) as suspend CoroutineScope.() -> Unit)
    }
    ScreenColumn {
        Title(R.string.main_title)
        Button({ picker.launch("image/*") }) { Text(stringResource(R.string.main_pick_image)) }
        Button({ viewModel.showPaywall(PaywallType.PAYWALL_1, PaywallSource.HOME) }) { Text(stringResource(R.string.main_premium)) }
        TextButton({ navHostController.navigate(HomeScreens.Settings) }) { Text(stringResource(R.string.main_settings)) }
    }
}

@Composable
fun PreEditorScreen(navArgs: HomeScreens.PreEditor, viewModel: HomeViewModel) = ScreenColumn {
    PickedImage(navArgs.imageFilePath, Modifier.weight(1f))
    Button({ viewModel.openEditor(null, navArgs.imageFilePath) }) { Text(stringResource(R.string.pre_editor_continue)) }
}

// The editor's tools are EditorUtils' composables, run on the composer stand-in; the choices live in EditorViewModel.
@Composable
fun EditorScreen(navArgs: HomeScreens.Editor, viewModel: HomeViewModel) {
    val context = LocalContext.current
    // The initializer runs only when the current ViewModelStoreOwner has no EditorViewModel yet,
    // so the route's id and path seed the state once and recompositions reuse the same instance.
    val editor = viewModel { (context.applicationContext as App).createEditorViewModel(navArgs.id, navArgs.imageFilePath) }
    val state by editor.uiState.collectAsState()
    // Every edit is a pure transform of the current state applied through MutableStateFlow.update,
    // which retries if the state changed meanwhile; the new value then triggers recomposition
    // through state.
    val edit = { change: (EditorUiState) -> EditorUiState -> editor.uiState.update(change) }
    // Null fields fall back to defaults: no category, a 1:1 ratio and a transparent background.
    val category = state.category ?: EditorCategory.NONE
    val ratio = state.aspectRatio ?: AspectRatio.ONE_TO_ONE
    val background = state.backgroundColor ?: BackgroundColor.TRANSPARENT
    // Width over height for Modifier.aspectRatio: FOUR_TO_THREE gives about 1.33, NINE_TO_SIXTEEN
    // gives 0.5625.
    val aspect = when (ratio) {
        AspectRatio.ONE_TO_ONE -> 1f
        AspectRatio.FOUR_TO_THREE -> 4f / 3
        AspectRatio.THREE_TO_FOUR -> 3f / 4
        AspectRatio.SIXTEEN_TO_NINE -> 16f / 9
        AspectRatio.NINE_TO_SIXTEEN -> 9f / 16
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The background's ARGB value becomes a Compose Color, so TRANSPARENT (alpha 0) draws
        // nothing behind the image.
        PickedImage(navArgs.imageFilePath, Modifier.weight(1f).aspectRatio(aspect).background(Color(background.color.value)))
        RecordedContent(Modifier.fillMaxWidth()) { composer, _ ->
            state.text?.let { title -> EditorUtils.ThemedTextSection(title, state.subText.orEmpty(), { v -> edit { it.copy(subText = v) } }, composer, 0) }
            // Closing clears the category, which hides the panel; choosing a ratio or colour
            // stores it and leaves the category as it is.
            EditorUtils.EditorPanel(category, background, ratio, BackgroundColor.entries, { edit { it.copy(category = null) } },
                { r -> edit { it.copy(aspectRatio = r) } }, { b -> edit { it.copy(backgroundColor = b) } }, null, composer, 0)
            // A toolbar choice sets the category; that value picks the panel EditorPanel shows
            // and, for TEXT, opens the text dialog below.
            EditorUtils.ToolbarSection(0, composer, UiModifier.EMPTY) { c -> edit { it.copy(category = c) } }
            EditorUtils.DownloadButton({ editor.saveProject() }, { share(context, navArgs.imageFilePath) }, null, composer, 0)
            // Dismissing and confirming both set the category back to null, which removes this
            // dialog; confirming also stores title and sub-text in one update.
            if (category == EditorCategory.TEXT) {
                EditorUtils.EditableTextField({ edit { it.copy(category = null) } },
                    { title, value -> edit { it.copy(text = title, subText = value, category = null) } }, composer, 0)
            }
        }
    }
}

private fun share(context: Context, path: String?) =
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, path), null))

@Composable
fun SettingsScreen(viewModel: HomeViewModel) = ScreenColumn {
    Title(R.string.settings_title)
    // Pairs a link title with its URL resource; both strings are resolved during composition,
    // because stringResource cannot be called inside the click lambda.
    for ((title, url) in listOf(R.string.settings_privacy_policy to R.string.privacy_policy_url, R.string.settings_terms to R.string.terms_url)) {
        val titleText = stringResource(title)
        val urlText = stringResource(url)
        TextButton({ viewModel.openWebView(urlText, titleText) }) { Text(titleText) }
    }
}

// The close button is ComposeContentLambda opcode 6; closing pops the paywall as back does.
@Composable
fun PaywallScreen(viewModel: HomeViewModel, navArgs: HomeScreens.Paywall1) {
    val app = LocalContext.current.applicationContext as App
    val back = LocalOnBackPressedDispatcherOwner.current
    // Remembered so the close handler keeps its identity across recompositions; with no dispatcher
    // owner the close does nothing.
    val close = remember { ComposeContentLambda(CloseButtonState(true), { back?.onBackPressedDispatcher?.onBackPressed() }, 6) }
    Column(Modifier.fillMaxSize()) {
        RecordedContent { composer, changed -> close.invoke(null, composer, changed) }
        ScreenColumn {
            Title(R.string.paywall_title)
            for (product in navArgs.paywallProducts) {
                // Looks the product up by id in the store's loaded list; if it is not there, the
                // click does nothing.
                Button({ app.rcBillingHelper.getStoreProduct(product.productId)?.let { viewModel.purchaseProduct(it, 0) } }) {
                    Text(stringResource(R.string.paywall_buy, product.price))
                }
            }
        }
    }
}

@Composable
fun WebViewScreen(viewModel: HomeViewModel, navArgs: HomeScreens.WebView) = Column(Modifier.fillMaxSize()) {
    Text(navArgs.title, Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
    // loadUrl runs only in the factory, once per created WebView, and the view fills the space
    // under the title.
    AndroidView({ WebView(it).apply { loadUrl(navArgs.url) } }, Modifier.fillMaxSize())
}
