/*
 * Holds the bodies of several small lambdas behind one class: each instance captures two values
 * and an opcode, and invoke dispatches on the opcode to one private static method. Most branches
 * emit Compose UI (an onboarding page, a padded content column, a progress bar, a close button, an
 * animated banner) or build modifiers. The others compute a pager snap offset, add an argument to
 * a request URL, log purchase analytics or apply a typeface span. The UI branches fold
 * changed-input bits into the changed mask, ask the composer whether to run, and otherwise skip to
 * the group end. The modifier branches open a replace group and read their remembered slots in a
 * fixed order.
 */
package unnamed;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;

import androidx.compose.ui.input.pointer.PointerInputEventHandler;

import com.lantatra.removebg.R;
import com.lantatra.removebg.ui.home.HomeActivity;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.SubscriptionOptions;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.serialization.KSerializer;

public final class ComposeContentLambda implements ComposeContentFunction {

    /**
     * Selects which branch invoke runs; values 0 through 10 each map to one method, and any other
     * value falls to gestureModifier.
     */
    public final byte opcode;
    /**
     * First captured value, cast by invoke to a type that depends on opcode, for example
     * HomeActivity for 4 and Spannable for 10.
     */
    public final Object context;
    /**
     * Second captured value, cast the same way, for example StoreProduct for 4 and
     * TypefaceResolver for 10.
     */
    public final Object payload;

    /**
     * Stores both captured values as given; the argument order matches the field order.
     */
    public ComposeContentLambda(Object context, Object payload, byte opcode) {
        this.opcode = opcode;
        this.context = context;
        this.payload = payload;
    }

    /**
     * Overload taking a Function0 second; it stores that function as context and the first
     * argument as payload, so callers passing (payload, function) reach branches that cast context
     * to Function0, such as 6 and 9.
     */
    public ComposeContentLambda(Object payload, Function0 context, byte opcode) {
        this.opcode = opcode;
        this.payload = payload;
        this.context = context;
    }

    /**
     * Every cast below throws ClassCastException when a captured value or argument has another
     * type, and unboxing a null Integer or Float throws NullPointerException. Branches 3, 6, 8, 9
     * and the default ignore arg1; 8 and the default also ignore arg3; branch 4 uses none of the
     * three arguments.
     */
    @Override
    public final Object invoke(Object arg1, Object arg2, Object arg3) {
        switch (opcode) {
            case 0:
                return helpUsGrowPage((Function0) context, (Function0) payload, (PaddingValues) arg1, (Composer) arg2, (Integer) arg3);
            case 1:
                return paddedStateContent((ContentState) context, (Function1) payload, (PaddingValues) arg1, (Composer) arg2, (Integer) arg3);
            case 2:
                return progressIndicator((List) context, (State) payload, (ConstraintsScope) arg1, (Composer) arg2, (Integer) arg3);
            case 3:
                return builtContent((Function1) context, (ContentOptions) payload, (Composer) arg2, (Integer) arg3);
            case 4:
                return trackPurchase((HomeActivity) context, (StoreProduct) payload);
            case 5:
                return snapTargetOffset((PagerScrollState) context, (LayoutDirection) payload, (Float) arg1, (Float) arg2, (Float) arg3);
            case 6:
                return closeButton((CloseButtonState) payload, (Function0) context, (Composer) arg2, (Integer) arg3);
            case 7:
                return appendArgument((Map) context, (RequestUrlBuilder) payload, (Integer) arg1, (String) arg2, (ElementKind) arg3);
            case 8:
                return animatedOffsetModifier((Function0) context, (Function1) payload, (Composer) arg2);
            case 9:
                return animatedBanner((OverlayState) payload, (Function0) context, (Composer) arg2, (Integer) arg3);
            case 10:
                return applyTypefaceSpan((Spannable) context, (TypefaceResolver) payload, (SpanStyle) arg1, (Integer) arg2, (Integer) arg3);
            default:
                return gestureModifier((GestureCallbacks) context, (GestureKey) payload, (Composer) arg2);
        }
    }

    // Onboarding page with a gradient background, a skip action, an illustration, texts and a continue button.
    private static Object helpUsGrowPage(Function0 onSkip, Function0 onContinue, PaddingValues innerPadding, Composer composer, int changed) {
        ComposerImpl impl = (ComposerImpl) composer;
        // Only when the caller left bits 1 and 2 clear does changed decide them: 4 when it returns
        // true, 2 when it returns false.
        if ((changed & 6) == 0) {
            changed |= !impl.changed(innerPadding) ? 2 : 4;
        }
        // Mask 0x13 keeps the 1, 2 and 16 bits; the page may be skipped only when they read
        // exactly 16 plus 2. For example, changed 16 with unchanged padding becomes 18, and 18 &
        // 0x13 is 18, so shouldRender is false.
        boolean shouldRender = (changed & 0x13) != 18;
        // The 1 bit and the render flag go to shouldExecute; when it returns false, the whole page
        // is skipped through skipToGroupEnd below.
        boolean execute = impl.shouldExecute(changed & 1, shouldRender);
        Applier applier = impl.applier;
        if (execute) {
            Modifier modifier = Modifier.Companion;
            Modifier fillMaxSize = Sizes.fillMaxSize;
            modifier.then(fillMaxSize);
            ColorValue[] backgroundColors = new ColorValue[2];
            backgroundColors[0] = new ColorValue(AppColors.backgroundTop);
            backgroundColors[1] = new ColorValue(AppColors.backgroundBottom);
            // Root box: fills the screen, paints a top-to-bottom gradient between the two
            // background colors, then applies the scaffold padding inside it.
            Modifier rootModifier = Paddings.padding(Graphics.background(fillMaxSize,
                    Brushes.Factory.verticalGradient(Brushes.FACTORY, Lists.listOf(backgroundColors)), null, 6), innerPadding);
            BiasAlignment topStart = Alignments.topStart;
            MeasurePolicy rootPolicy = Boxes.boxMeasurePolicy(topStart, false);
            int rootKeyHash = Long.hashCode(impl.compoundKeyHash);
            CompositionLocalMap rootLocals = impl.currentCompositionLocalMap();
            Modifier rootMaterialized = RuntimeHelpers.materializeModifier(impl, rootModifier);
            // A composition without an applier cannot create nodes; invalidApplier is called, and
            // throw null raises a NullPointerException if it returns.
            if (applier == null) {
                ComposablesKt.invalidApplier();
                throw null;
            }
            // Each layout node here is opened the same way: a new node is created while inserting
            // and the existing one is reused on recomposition. Then the measure policy, locals,
            // key hash, init and modifier are applied in this order.
            impl.startReusableNode();
            if (impl.inserting) {
                impl.createNode(NodeUpdaters.nodeFactory);
            } else {
                impl.useNode();
            }
            ComposeSupport.set(impl, rootPolicy, NodeUpdaters.setMeasurePolicy);
            ComposeSupport.set(impl, rootLocals, NodeUpdaters.setCompositionLocals);
            ComposeSupport.set(impl, rootKeyHash, NodeUpdaters.setCompositeKeyHash);
            ComposeSupport.init(impl, NodeUpdaters.nodeInit);
            ComposeSupport.set(impl, rootMaterialized, NodeUpdaters.setModifier);
            BoxScopeInstance boxScope = BoxScopeInstance.INSTANCE;
            String skipText = StringResources.stringResource(impl, R.string.skip);
            // The skip label is aligned to the top end of the root box, independent of the
            // centered column below.
            Modifier skipModifier = boxScope.align(Paddings.paddingWithDefaults(modifier, 0.0F, 28.0F, 24.0F, 0.0F, 9), Alignments.topEnd);
            // The click lambda is remembered and rebuilt only when onSkip changes, so otherwise
            // the clickable modifier keeps the same action instance across recompositions.
            boolean skipChanged = impl.changed(onSkip);
            Object skipAction = impl.rememberedValue();
            if (skipChanged || skipAction == ComposerCompanion.Empty) {
                skipAction = new ActionLambda(onSkip, (byte) 19);
                impl.updateRememberedValue(skipAction);
            }
            Modifier clickableSkip = Clickables.clickable(skipModifier, true, (Function0) skipAction);
            long secondaryText = AppColors.secondaryText;
            TextComponents.text(skipText, clickableSkip, secondaryText, null, Themes.typography(impl).bodyLarge, 0, 0, 0, impl, 0, 488);

            // Centered column with horizontal padding 42 and 32 between children, holding the two
            // icons, the title and the description.
            Modifier columnModifier = Paddings.paddingSymmetricWithDefaults(boxScope.align(modifier, Alignments.center), 42.0F, 0.0F, 2);
            ColumnMeasurePolicy columnPolicy = Columns.columnMeasurePolicy(Arrangements.spacedBy(32.0F), Alignments.centerHorizontally, impl, 54);
            int columnKeyHash = Long.hashCode(impl.compoundKeyHash);
            CompositionLocalMap columnLocals = impl.currentCompositionLocalMap();
            Modifier columnMaterialized = RuntimeHelpers.materializeModifier(impl, columnModifier);
            impl.startReusableNode();
            if (impl.inserting) {
                impl.createNode(NodeUpdaters.nodeFactory);
            } else {
                impl.useNode();
            }
            ComposeSupport.set(impl, columnPolicy, NodeUpdaters.setMeasurePolicy);
            ComposeSupport.set(impl, columnLocals, NodeUpdaters.setCompositionLocals);
            Outlines.updateKeyHashAndInit(columnKeyHash, impl, NodeUpdaters.setCompositeKeyHash, impl, NodeUpdaters.nodeInit);
            ComposeSupport.set(impl, columnMaterialized, NodeUpdaters.setModifier);
            Painter helpIcon = Graphics.painterResource(R.drawable.ic_help_us_grow, 0, impl);
            long iconTint = ColorValue.UNSPECIFIED;
            int painterStability = Painter.$stable;
            Icons.icon(helpIcon, null, null, iconTint, impl, painterStability | 0xc30, 4);
            // The stars image is emitted after the main icon, so it comes below it in the column.
            Icons.icon(Graphics.painterResource(R.drawable.ic_help_us_grow_stars, 0, impl), null, modifier, iconTint, impl, painterStability | 0xdb0, 0);
            String title = StringResources.stringResource(impl, R.string.help_us_grow_title);
            TextStyle titleStyle = TypographyStyles.title(Themes.typography(impl));
            // The title reuses the theme title style, overriding the weight to bold and the size
            // to 36 sp.
            TextComponents.text(title, null, AppColors.titleText, null,
                    TextStyle.copy(titleStyle, 0L, 0L, FontWeight.Bold, null, 0L, ComposeUnits.sp(36), null, null, 16646139), 0, 0, 0, impl, 0, 490);
            String description = StringResources.stringResource(impl, R.string.help_us_grow_description);
            TextComponents.text(description, null, secondaryText, new TextAlignment(TextAlignment.center),
                    TypographyStyles.body(Themes.typography(impl)), 0, 0, 0, impl, 0, 482);
            // Closes the column node; the button box opened next is its sibling inside the root
            // box.
            impl.end(true);

            BiasAlignment bottomCenter = Alignments.bottomCenter;
            // Button box aligned to the bottom center of the root, with 16 of bottom padding.
            Modifier buttonBoxModifier = Paddings.paddingWithDefaults(boxScope.align(modifier, bottomCenter), 0.0F, 0.0F, 0.0F, 16.0F, 7);
            MeasurePolicy buttonBoxPolicy = Boxes.boxMeasurePolicy(topStart, false);
            int buttonBoxKeyHash = Long.hashCode(impl.compoundKeyHash);
            CompositionLocalMap buttonBoxLocals = impl.currentCompositionLocalMap();
            Modifier buttonBoxMaterialized = RuntimeHelpers.materializeModifier(impl, buttonBoxModifier);
            impl.startReusableNode();
            if (impl.inserting) {
                impl.createNode(NodeUpdaters.nodeFactory);
            } else {
                impl.useNode();
            }
            ComposeSupport.set(impl, buttonBoxPolicy, NodeUpdaters.setMeasurePolicy);
            ComposeSupport.set(impl, buttonBoxLocals, NodeUpdaters.setCompositionLocals);
            Outlines.updateKeyHashAndInit(buttonBoxKeyHash, impl, NodeUpdaters.setCompositeKeyHash, impl, NodeUpdaters.nodeInit);
            ComposeSupport.set(impl, buttonBoxMaterialized, NodeUpdaters.setModifier);
            // The button fills the width at height 64, with 24 of horizontal padding.
            Modifier buttonModifier = Paddings.paddingSymmetricWithDefaults(
                    Sizes.height(boxScope.align(modifier, bottomCenter).then(Sizes.fillMaxWidth), 64.0F), 24.0F, 0.0F, 2);
            String buttonText = StringResources.stringResource(impl, R.string.help_us_grow_button_title);
            ColorValue[] buttonColors = new ColorValue[2];
            buttonColors[0] = new ColorValue(AppColors.buttonStart);
            buttonColors[1] = new ColorValue(AppColors.buttonEnd);
            // onContinue is passed straight through as the click action; the fill is a gradient
            // from buttonStart to buttonEnd.
            AppButtons.gradientButton(onContinue, buttonText, buttonModifier, false, false, false, null, 0L, 0L, null, 0.0F, 0L, 0L, 0.0F, 0.0F,
                    0.0F, 0.0F, 0.0F, 0.0F, 0L, Lists.listOf(buttonColors), false, false, null, null, impl, 0, 0, 0,
                    65011704);
            // The first end closes the button box and the second closes the root box; together
            // with the column end above, they mirror the three opened nodes.
            impl.end(true);
            impl.end(true);
        } else {
            // Skipping keeps the previously emitted nodes as they were.
            impl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Column filling the screen inside the scaffold padding, hosting the state driven content.
    private static Object paddedStateContent(ContentState state, Function1 onStateChange, PaddingValues innerPadding, Composer composer, int changed) {
        ComposerImpl impl = (ComposerImpl) composer;
        // Same folding as the onboarding page: only innerPadding is tracked, adding 4 when it
        // changed and 2 when not.
        if ((changed & 6) == 0) {
            changed |= !impl.changed(innerPadding) ? 2 : 4;
        }
        boolean shouldRender = (changed & 0x13) != 18;
        if (impl.shouldExecute(changed & 1, shouldRender)) {
            Modifier modifier = Modifier.Companion;
            // Padding comes first and fillMaxSize second, so the column fills what remains inside
            // the scaffold padding.
            Modifier columnModifier = Paddings.padding(modifier, innerPadding).then(Sizes.fillMaxSize);
            ColumnMeasurePolicy columnPolicy = Columns.columnMeasurePolicy(Arrangements.top, Alignments.start, impl, 0);
            int columnKeyHash = Long.hashCode(impl.compoundKeyHash);
            CompositionLocalMap columnLocals = impl.currentCompositionLocalMap();
            Modifier columnMaterialized = RuntimeHelpers.materializeModifier(impl, columnModifier);
            if (impl.applier == null) {
                ComposablesKt.invalidApplier();
                throw null;
            }
            impl.startReusableNode();
            if (impl.inserting) {
                impl.createNode(NodeUpdaters.nodeFactory);
            } else {
                impl.useNode();
            }
            ComposeSupport.set(impl, columnPolicy, NodeUpdaters.setMeasurePolicy);
            ComposeSupport.set(impl, columnLocals, NodeUpdaters.setCompositionLocals);
            ComposeSupport.set(impl, columnKeyHash, NodeUpdaters.setCompositeKeyHash);
            ComposeSupport.init(impl, NodeUpdaters.nodeInit);
            ComposeSupport.set(impl, columnMaterialized, NodeUpdaters.setModifier);
            // State and callback go to stateContent unchanged; the child gets symmetric padding of
            // 32 and 16.
            Composables.stateContent(state, onStateChange, Paddings.paddingSymmetric(modifier, 32.0F, 16.0F), impl, 392, 0);
            // Closes the column node opened above.
            impl.end(true);
        } else {
            impl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Gradient bar whose horizontal shift follows the progress fraction of the available width.
    private static Object progressIndicator(List colors, State progress, ConstraintsScope scope, Composer composer, int changed) {
        ComposerImpl impl = (ComposerImpl) composer;
        if ((changed & 6) == 0) {
            // Here the constraints scope is the tracked input: a changed scope adds 4, an equal
            // one adds 2.
            changed |= impl.changed(scope) ? 4 : 2;
        }
        boolean shouldRender = (changed & 0x13) != 18;
        if (impl.shouldExecute(changed & 1, shouldRender)) {
            DensityConverter density = scope.density;
            long constraints = scope.constraints;
            float maxWidth;
            // With unbounded width, the bar width becomes infinite instead of being converted from
            // pixels to dp.
            if (ConstraintChecks.hasBoundedWidth(constraints)) {
                maxWidth = density.toDp(ConstraintChecks.maxWidth(constraints));
            } else {
                maxWidth = DpConstants.INFINITY;
            }
            // The shift is the progress fraction of the width: progress 0.25 in a 200 dp wide
            // space shifts the bar by 50 dp.
            float offset = ((Number) progress.getValue()).floatValue() * maxWidth;
            // The bar is always the full width and full height, so progress only moves it and
            // never resizes it.
            Boxes.box(Graphics.background(TextComponents.offsetX(Sizes.width(Modifier.Companion, maxWidth).then(Sizes.fillMaxHeight), offset),
                    Brushes.Factory.horizontalGradient(Brushes.FACTORY, colors), Shapes.indicatorShape, 4), impl, 0);
        } else {
            impl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Rebuilds the remembered builder on every composition and renders what it collected.
    private static Object builtContent(Function1 buildContent, ContentOptions options, Composer composer, int changed) {
        ComposerImpl impl = (ComposerImpl) composer;
        // Mask 0x11 keeps the 1 and 16 bits: changed 16 leaves skipping possible, while 17 makes
        // shouldRender true.
        boolean shouldRender = (changed & 0x11) != 16;
        if (impl.shouldExecute(changed & 1, shouldRender)) {
            // The builder is created once for this position and reused on later compositions.
            Object remembered = impl.rememberedValue();
            if (remembered == ComposerCompanion.Empty) {
                remembered = new ComposableBuilder(BuilderDefaults.initial);
                impl.updateRememberedValue(remembered);
            }
            ComposableBuilder builder = (ComposableBuilder) remembered;
            // Items are cleared before buildContent runs, so each composition renders only what
            // this run added; without it, items would pile up across recompositions.
            builder.items.clear();
            buildContent.invoke(builder);
            builder.content(options, impl, 0);
        } else {
            impl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Reports the purchase and, for products with a free trial, the trial start.
    private static Object trackPurchase(HomeActivity activity, StoreProduct product) {
        Pair[] pairs = new Pair[5];
        HomeViewModel viewModel = activity.getHomeViewModel();
        // The view model is told of the purchase before any event is logged.
        viewModel.onPurchaseCompleted(product, 0);
        EventLoggerManager analytics = viewModel.getEventLogger();
        EventProperty paywallType = EventProperty.PAYWALL_TYPE;
        // Property names come from the EventProperty enum; the values are read from the view model
        // and the product at the time of the call.
        pairs[0] = new Pair<>(paywallType.getPropertyName(), viewModel.getPaywallType());
        EventProperty paywallName = EventProperty.PAYWALL_NAME;
        pairs[1] = new Pair<>(paywallName.getPropertyName(), viewModel.getPaywallName());
        pairs[2] = new Pair<>(EventProperty.PRODUCT_ID.getPropertyName(), product.getId());
        EventProperty price = EventProperty.PRICE;
        pairs[3] = new Pair<>(price.getPropertyName(), product.getPrice().getFormatted());
        EventProperty from = EventProperty.FROM;
        pairs[4] = new Pair<>(from.getPropertyName(), viewModel.getSource().getType());
        // PURCHASED is logged on every call, with the five properties above.
        analytics.logEvent(AnalyticsEvent.PURCHASED, Maps.mapOf(pairs));
        SubscriptionOptions subscriptionOptions = product.getSubscriptionOptions();
        // A trial event follows only when the product has subscription options and they report a
        // free trial; null options count as no trial.
        if ((subscriptionOptions != null ? subscriptionOptions.getFreeTrial() : null) != null) {
            Pair[] trialPairs = new Pair[5];
            trialPairs[0] = new Pair<>(paywallType.getPropertyName(), viewModel.getPaywallType());
            trialPairs[1] = new Pair<>(paywallName.getPropertyName(), viewModel.getPaywallName());
            // Same values as the purchase event, but the product id is stored under PRODUCT
            // instead of PRODUCT_ID.
            trialPairs[2] = new Pair<>(EventProperty.PRODUCT.getPropertyName(), product.getId());
            trialPairs[3] = new Pair<>(price.getPropertyName(), product.getPrice().getFormatted());
            trialPairs[4] = new Pair<>(from.getPropertyName(), viewModel.getSource().getType());
            analytics.logEvent(AnalyticsEvent.TRIAL_START, Maps.mapOf(trialPairs));
        }
        return Unit.INSTANCE;
    }

    // Picks which of the two candidate snap offsets the pager settles on.
    private static Object snapTargetOffset(PagerScrollState pagerState, LayoutDirection layoutDirection, float velocity, float lowerOffset, float upperOffset) {
        // Works out whether the gesture counts as forward: vertical pagers and left-to-right
        // layouts keep the scroll direction, while horizontal right-to-left layouts invert it.
        boolean forward = true;
        boolean movingForward = ComposeUnits.isMovingForward(pagerState, velocity);
        if (pagerState.layoutInfo().orientation == Orientation.Vertical || layoutDirection == LayoutDirection.Ltr) {
            forward = movingForward;
        } else if (movingForward) {
            forward = false;
        }
        int pageSize = pagerState.layoutInfo().pageSize;
        float pageOffset;
        // A zero page size would divide by zero, so the scroll then counts as zero pages.
        if (pageSize == 0) {
            pageOffset = 0.0F;
        } else {
            pageOffset = ComposeUnits.scrollDelta(pagerState) / pageSize;
        }
        // The int cast truncates toward zero, so pageFraction keeps the sign: 2.7 pages gives 0.7
        // and -1.3 gives about -0.3.
        float pageFraction = pageOffset - (int) pageOffset;
        DensityConverter density = pagerState.density;
        int direction = 0;
        // Only a fling at least as fast as the minimum velocity, converted to pixels, gets a
        // direction; slower ones leave direction at 0 and let the position decide.
        if (!(Math.abs(velocity) < density.toPx(FlingThresholds.minVelocity))) {
            if (velocity > 0.0F) {
                direction = SnapTargets.next ? 1 : 0;
            } else {
                direction = SnapTargets.previous;
            }
        }
        // Positional choice, taking the upper offset when the condition holds. Beyond half a page
        // it follows forward; otherwise, at or past the threshold ratio it takes the opposite;
        // otherwise the nearer candidate wins, with ties going to upper. The ratio is
        // min(threshold px, half a page) over the page size; 56 px with 400 px pages gives 0.14.
        if (direction == 0) {
            if (Math.abs(pageFraction) > 0.5F ? forward
                    : Math.abs(pageOffset) >= Math.abs(Math.min(pagerState.density.toPx(SnapThresholds.positionalThreshold), pagerState.pageSizeWithSpacing() / 2.0F) / pagerState.pageSizeWithSpacing()) ? !forward
                    : !(Math.abs(lowerOffset) < Math.abs(upperOffset))) {
                lowerOffset = upperOffset;
            }
        } else if (direction != (SnapTargets.next ? 1 : 0)) {
            if (direction != SnapTargets.previous) {
                lowerOffset = 0.0F;
            }
        } else {
            lowerOffset = upperOffset;
        }
        // The chosen offset is returned boxed as a Float through the Object return type.
        return lowerOffset;
    }

    // Close icon that is only visible (alpha 1) while the state says so.
    private static Object closeButton(CloseButtonState state, Function0 onClose, Composer composer, int changed) {
        ComposerImpl impl = (ComposerImpl) composer;
        boolean shouldRender = (changed & 0x11) != 16;
        if (impl.shouldExecute(changed & 1, shouldRender)) {
            // Visibility only changes the alpha, so the button keeps its 16 padding and its place
            // in the layout while hidden.
            Modifier modifier = RuntimeHelpers.alpha(Paddings.paddingAll(Modifier.Companion, 16.0F), state.isVisible ? 1.0F : 0.0F);
            // The click lambda is rebuilt when either the state instance or onClose changes; the
            // non-short-circuit | makes both checks run and record their values.
            boolean callbackChanged = impl.changedInstance(state) | impl.changed(onClose);
            Object clickAction = impl.rememberedValue();
            if (callbackChanged || clickAction == ComposerCompanion.Empty) {
                clickAction = new PairLambda(state, onClose, (byte) 25);
                impl.updateRememberedValue(clickAction);
            }
            // Close icon of size 24 on the bottom background color; clicks go to the remembered
            // lambda holding state and onClose.
            AppButtons.iconButton(modifier, R.drawable.ic_close, (Function0) clickAction, 0L, 0L, false, 24.0F, null,
                    AppColors.backgroundBottom, 0L, 0.0F, null, 0.0F, null, impl, 100663296, 0, 259828);
        } else {
            impl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Adds an argument either as a path segment or as query parameters.
    private static Object appendArgument(Map arguments, RequestUrlBuilder builder, int index, String name, ElementKind kind) {
        Object value = arguments.get(name);
        // Reading the class of the value throws NullPointerException when the map has no entry for
        // name.
        value.getClass();
        List values = (List) value;
        // Non-list elements that the serializer's descriptor marks as required go into the path;
        // list elements and optional ones go into the query.
        ParameterLocation location = !(kind instanceof ListKind) && !((KSerializer) builder.serializer).getDescriptor().isElementOptional(index)
                ? ParameterLocation.PATH : ParameterLocation.QUERY;
        switch (location) {
            case PATH:
                {
                    // A path segment needs exactly one value; two values for id give "Expected one
                    // value for argument id, found 2 values instead."
                    if (values.size() != 1) {
                        String message = Outlines.stringBuilderOf("Expected one value for argument ", name, ", found ")
                                .append(values.size()).append(" values instead.").toString();
                        throw new IllegalArgumentException(message);
                    }
                    String pathValue = (String) CollectionsKt.single(values);
                    String path = (String) builder.path;
                    // Appends a slash and the value, so path /users with value 42 becomes
                    // /users/42.
                    builder.path = new StringBuilder(path).append('/').append(pathValue).toString();
                    break;
                }
            case QUERY:
                {
                    // Each value becomes its own parameter under the same name, so an empty list
                    // adds nothing and three values add three parameters.
                    Iterator iterator = values.iterator();
                    while (iterator.hasNext()) {
                        builder.appendQueryParameter(name, (String) iterator.next());
                    }
                    break;
                }
            default:
                Errors.noWhenBranchMatched();
                return null;
        }
        return Unit.INSTANCE;
    }

    // Animates towards the derived target offset and hands the animated value to the modifier factory.
    private static Object animatedOffsetModifier(Function0 offsetProvider, Function1 modifierFactory, Composer composer) {
        ComposerImpl impl = (ComposerImpl) composer;
        // The replace group opened here is closed by end(false) before returning; the four
        // remembered slots inside are read in the same order on every call.
        impl.startReplaceGroup(759876635);
        Object remembered = impl.rememberedValue();
        Object empty = ComposerCompanion.Empty;
        if (remembered == empty) {
            // The derived state wraps offsetProvider, so the target follows the state that the
            // provider reads.
            remembered = DerivedStates.derivedStateOf(offsetProvider);
            impl.updateRememberedValue(remembered);
        }
        State targetOffset = (State) remembered;
        Object rememberedAnimation = impl.rememberedValue();
        if (rememberedAnimation == empty) {
            // The animation starts at the current target, so the first frame shows no movement.
            Offset initialOffset = (Offset) targetOffset.getValue();
            Offset threshold = new Offset(OffsetConverters.visibilityThreshold);
            rememberedAnimation = new AnimatedValue(initialOffset, OffsetConverters.vectorConverter, threshold, 8);
            impl.updateRememberedValue(rememberedAnimation);
        }
        AnimatedValue animation = (AnimatedValue) rememberedAnimation;
        boolean animationChanged = impl.changedInstance(animation);
        Object effect = impl.rememberedValue();
        if (animationChanged || effect == empty) {
            // The coroutine lambda gets both the target state and the animation; it is rebuilt
            // only when the animation instance changes.
            effect = new CoroutineLambda(targetOffset, animation, null, (byte) 29);
            impl.updateRememberedValue(effect);
        }
        // Keyed on Unit, the effect is launched once when this call enters the composition and is
        // not relaunched on recomposition.
        Effects.launchedEffect(impl, Unit.INSTANCE, (Function2) effect);
        AnimatedState animationState = animation.animationState;
        boolean stateChanged = impl.changed(animationState);
        Object valueProvider = impl.rememberedValue();
        if (stateChanged || valueProvider == empty) {
            // The provider wraps the animation state, so the modifier reads the animated offset
            // whenever it invokes the function, not once at composition.
            valueProvider = new ValueLambda(animationState, (byte) 1);
            impl.updateRememberedValue(valueProvider);
        }
        // modifierFactory decides how the offset is applied; the Modifier it returns is returned
        // as is.
        Modifier result = (Modifier) modifierFactory.invoke((Function0) valueProvider);
        impl.end(false);
        return result;
    }

    // Banner shown while an undismissed banner is present, sliding and resizing in and out.
    private static Object animatedBanner(OverlayState overlayState, Function0 onAction, Composer composer, int changed) {
        ComposerImpl impl = (ComposerImpl) composer;
        boolean shouldRender = (changed & 0x11) != 16;
        if (impl.shouldExecute(changed & 1, shouldRender)) {
            Modifier modifier = Paddings.paddingWithDefaults(Modifier.Companion, 0.0F, 0.0F, 0.0F, 8.0F, 7);
            Banner banner = overlayState.banner;
            // Visible only when a banner exists and is not dismissed; a missing banner passes null
            // to isTrue.
            boolean visible = Booleans.isTrue(banner != null ? Boolean.valueOf(!banner.dismissed) : null);
            Easing easing = Easings.defaultEasing;
            // The enter transition chains three parts: a slide using the remembered offset
            // function, a size expand, and a fade in.
            TweenSpec enterSlideSpec = ComposeSupport.tween(350, 2, easing);
            Object enterOffset = impl.rememberedValue();
            Object empty = ComposerCompanion.Empty;
            if (enterOffset == empty) {
                // The slide offset functions are built from an opcode alone, so they are
                // remembered once and never rebuilt.
                enterOffset = new SlideOffsetLambda((byte) 14);
                impl.updateRememberedValue(enterOffset);
            }
            Slide enterSlide = new Slide(new TransitionLambda((Function1) enterOffset, (byte) 3), enterSlideSpec);
            EnterTransition slideIn = new EnterTransitionImpl(new TransitionData(null, enterSlide, null, null, null, 125));
            VerticalAlignment sizeAlignment = Alignments.top;
            SpringSpec expandSpec = ComposeSupport.spring(0.0F, 400.0F, null, 5);
            if ((0xc & 1) != 0) {
                expandSpec = ComposeSupport.spring(0.0F, 400.0F, new IntSize(4294967297L), 1);
            }
            VerticalAlignment expandFrom;
            if ((0xc & 2) != 0) {
                expandFrom = Alignments.bottom;
            } else {
                expandFrom = sizeAlignment;
            }
            ChangeSize expand = new ChangeSize(Transitions.toAlignment(expandFrom), new TransitionLambda(ExpandSizeLambda.INSTANCE, (byte) 0), expandSpec);
            EnterTransitionImpl enter = slideIn.plus(new EnterTransitionImpl(new TransitionData(null, null, expand, null, null, 123)))
                    .plus(Transitions.fadeIn(ComposeSupport.tween(250, 6, null), 2));
            // The exit set mirrors the enter set: a shrink with a fade out, followed by a slide
            // out appended at the call below.
            FiniteAnimationSpec shrinkSpec = ComposeSupport.tween(220, 2, easing);
            if ((0xc & 1) != 0) {
                shrinkSpec = ComposeSupport.spring(0.0F, 400.0F, new IntSize(4294967297L), 1);
            }
            if ((0xc & 2) != 0) {
                sizeAlignment = Alignments.bottom;
            }
            ChangeSize shrink = new ChangeSize(Transitions.toAlignment(sizeAlignment), new TransitionLambda(ShrinkSizeLambda.INSTANCE, (byte) 1), shrinkSpec);
            ExitTransition shrinkOut = new ExitTransitionImpl(new TransitionData(null, null, shrink, null, null, 123))
                    .plus(Transitions.fadeOut(ComposeSupport.tween(180, 6, null), 2));
            TweenSpec exitSlideSpec = ComposeSupport.tween(200, 2, easing);
            Object exitOffset = impl.rememberedValue();
            if (exitOffset == empty) {
                exitOffset = new SlideOffsetLambda((byte) 15);
                impl.updateRememberedValue(exitOffset);
            }
            Slide exitSlide = new Slide(new TransitionLambda((Function1) exitOffset, (byte) 5), exitSlideSpec);
            // The content is a remembered composable lambda wrapping onAction; animatedVisibility
            // plays the enter or exit set when visible flips.
            Composables.animatedVisibility(visible, modifier, enter,
                    shrinkOut.plus(new ExitTransitionImpl(new TransitionData(null, exitSlide, null, null, null, 125))), null,
                    ComposableLambdas.rememberComposableLambda(-642075269, new ContentLambda(onAction, (byte) 3), impl), impl, 196656, 16);
        } else {
            impl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Resolves the span's font attributes to a typeface and applies it to the given range.
    private static Object applyTypefaceSpan(Spannable spannable, TypefaceResolver resolver, SpanStyle style, int start, int end) {
        FontFamily fontFamily = style.fontFamily;
        FontWeight fontWeight = style.fontWeight;
        // Unset attributes take defaults: weight Normal, style value 0 and synthesis All, while
        // the family passes through even when null.
        if (fontWeight == null) {
            fontWeight = FontWeight.Normal;
        }
        FontStyle fontStyle = style.fontStyle;
        int fontStyleValue = 0;
        if (fontStyle != null) {
            fontStyleValue = fontStyle.value;
        }
        FontStyle resolvedStyle = new FontStyle(fontStyleValue);
        FontSynthesis fontSynthesis = style.fontSynthesis;
        int fontSynthesisValue;
        if (fontSynthesis != null) {
            fontSynthesisValue = fontSynthesis.value;
        } else {
            fontSynthesisValue = FontSynthesis.All;
        }
        // The resolver maps the four attributes to a platform Typeface; a style with only Bold set
        // asks for (null family, Bold, style 0, synthesis All).
        Typeface typeface = (Typeface) resolver.invoke(fontFamily, fontWeight, resolvedStyle, new FontSynthesis(fontSynthesisValue));
        // Text inserted at either end of the range does not take this typeface.
        spannable.setSpan(new CustomTypefaceSpan(typeface, (byte) 1), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return Unit.INSTANCE;
    }

    // Pointer input modifier keyed on the gesture key, with the latest callbacks and a scope for launched work.
    private static Object gestureModifier(GestureCallbacks callbacks, GestureKey key, Composer composer) {
        ComposerImpl impl = (ComposerImpl) composer;
        // The replace group is closed by end(false) before returning; slots are read in a fixed
        // order: scope, state, updated callbacks, effect, handler.
        impl.startReplaceGroup(-102778667);
        Object remembered = impl.rememberedValue();
        Object empty = ComposerCompanion.Empty;
        if (remembered == empty) {
            // One coroutine scope for this call site, tied to the composition and kept across
            // recompositions.
            remembered = Effects.createCompositionCoroutineScope(EmptyCoroutineContext.INSTANCE, impl);
            impl.updateRememberedValue(remembered);
        }
        CoroutineScope scope = (CoroutineScope) remembered;
        Object rememberedState = impl.rememberedValue();
        if (rememberedState == empty) {
            // Shared state starting at null, handed to both the disposable effect and the input
            // handler.
            rememberedState = RuntimeHelpers.mutableStateOf(null);
            impl.updateRememberedValue(rememberedState);
        }
        MutableState gestureState = (MutableState) rememberedState;
        // Callbacks go through an updated state holder, so the handler can read the newest
        // callbacks.
        MutableState currentCallbacks = RuntimeHelpers.rememberUpdatedState(callbacks, impl);
        boolean keyChanged = impl.changed(key);
        Object effect = impl.rememberedValue();
        if (keyChanged || effect == empty) {
            effect = new EffectLambda(gestureState, key, (byte) 14);
            impl.updateRememberedValue(effect);
        }
        // Keyed on key, the effect is disposed and run again whenever the key changes.
        Effects.disposableEffect(key, (Function1) effect, impl);
        Modifier modifier = Modifier.Companion;
        // The handler is rebuilt when the scope, key or callback holder changes; | makes every
        // check run.
        boolean handlerChanged = impl.changedInstance(scope) | impl.changed(key) | impl.changed(currentCallbacks);
        Object handler = impl.rememberedValue();
        if (handlerChanged || handler == empty) {
            handler = new GestureInputHandler(scope, gestureState, key, currentCallbacks);
            impl.updateRememberedValue(handler);
        }
        // pointerInput is also keyed on key, so a new key restarts the input handling with the
        // rebuilt handler.
        Modifier result = PointerInputs.pointerInput(modifier, key, (PointerInputEventHandler) handler);
        impl.end(false);
        return result;
    }
}
