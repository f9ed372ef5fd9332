/*
 * Shows a fixed terms-of-use text in a screen, in Vietnamese when the stored language preference
 * is "vi" and in English otherwise. The view is inflated and filled in onCreateView; onResume then
 * gives the root view focus and a key listener so that releasing the Back key swaps in the
 * configuration screen through showFragment, which also retitles the activity toolbar. rootView is
 * shared state: it is assigned during view creation and read by bindViews, and onResume works on
 * the same view through getView.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvelix.iot.ccs.R;

/**
 * The fragment holds no data of its own beyond its two view references; the text it shows is built
 * into onCreateView rather than loaded from resources.
 */
public class RuleLicenseFragment extends BaseFragment {
    /**
     * Text view inside the inflated layout that receives the rendered terms; it is null until
     * bindViews has run.
     */
    private TextView contentView;
    /**
     * Root of the inflated layout, assigned in onCreateView and returned to the framework from
     * there; bindViews depends on it already being set.
     */
    protected View rootView;
    /**
     * Must be called only after rootView is inflated, otherwise the lookup below runs on a null
     * view.
     */
    private void bindViews() {
        contentView = rootView.findViewById(R.id.content);
    }
    /**
     * Replaces what the user sees with another fragment: it first sets the activity toolbar title,
     * then optionally attaches arguments, then hands the fragment to FragmentHelper with this
     * fragment's manager.
     */
    private void showFragment(BaseFragment fragment, String toolTitle, Bundle bundle) {
        // The title view is found in two steps, the toolbar in the activity layout and then
        // toolbar_title inside it, so the hosting activity must contain both ids and the fragment
        // must still be attached for getActivity to return it.
        TextView toolbarTitle = (TextView) ((Toolbar) getActivity().findViewById(R.id.toolbar)).findViewById(R.id.toolbar_title);
        // The title is set before the new fragment is added, so it changes even though the
        // incoming fragment never touches the toolbar itself.
        toolbarTitle.setText(toolTitle);
        // A null bundle leaves the new fragment without arguments; the only caller here passes
        // null.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        FragmentHelper.addFragment(getFragmentManager(), fragment);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The third argument false inflates without attaching to container, leaving the framework
        // to add the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_rule_license, container, false);
        // Runs immediately after inflation so contentView is ready before the text is set below.
        bindViews();
        // The language is read on every view creation, so a changed preference takes effect the
        // next time this screen is built.
        String lan = PreferenceStore.getLanguage(getContext());
        // equals is called on the stored value, so getLanguage must return a non-null string here.
        // Only the exact string "vi" selects Vietnamese; "VI", "vi-VN" or "en" all fall through to
        // the English branch.
        if(lan.equals("vi")){
            // Html.fromHtml renders the bold headings and the br tags; the newline characters and
            // indentation inside the literal are treated as ordinary whitespace, so visible
            // paragraph breaks come only from the br tags.
            contentView.setText(Html.fromHtml("<b>Dịch vụ uConnect</b> được cung cấp độc quyền bởi Contoso Labs và " +
                    "những nhà cung cấp dịch vụ ở các quốc gia được chọn bởi Contoso Labs<br/><br/>\n" +
                    "        Việc truy cập và sử dụng Dịch vụ của bạn phải tuân theo Điều kiện và điều khoản sử dụng và " +
                    "các chính sách cũng như hướng dẫn, sau đây được gọi chung là \"Điều kiện và Điều khoản\"<br/><br/>\n" +
                    "        Một bản Điều kiện và điều khoản này cũng xuất hiện trong phần Settings của " +
                    "ứng dụng uConnect. Contoso Labs sẽ nỗ lực hợp lý để đảm bảo rằng, dữ liệu " +
                    "trên ứng dụng này là chính xác và sửa chữa lỗi hay thiếu sót một cách nhanh nhất có thể trong " +
                    "khả năng của chúng tôi sau khi được thông báo về lỗi hay thiếu sót này. " +
                    "Tuy nhiên, chúng tôi không đảm bảo rằng ứng dụng này không có lỗi và chúng tôi không " +
                    "chịu trách nhiệm cho bất cứ lỗi hay thiếu sót nào. Do bản chất công nghệ được dùng " +
                    "xây dựng nên ứng dụng di động bao gồm, nhưng không giới hạn bởi, hệ thống định vị " +
                    "toàn cầu (GPS), tín hiệu vệ tinh, không dây (GSM),mạng thông tin liên lạc điện thoại " +
                    "cố định (landline communication networks), và việc truyền dữ liệu qua Bluetooth và " +
                    "Internet, chúng tôi sẽ được miễn trừ theo luật ở mức độ cao nhất cho những trách nhiệm liên " +
                    "quan tới tổn thất hay khiếu nại cho việc không thể truy cập ứng dụng, hoặc bất kì trường hợp " +
                    "đang sử dụng ứng dụng di động, hoặc độ tin cậy vào dữ liệu được truyền tải từ ứng dụng.<br/><br/>\n" +
                    "        <b>Cảnh báo an toàn cho xe</b><br/><br/>\n" +
                    "        Việc sử dụng bất kì chức năng hay thành phần nào của hệ thống ngoài \"chế độ Lái xe\" " +
                    "trong khi lái xe có thể gây mất tập trung và có khả năng gây ra tai nạn hoặc những hậu " +
                    "quả nghiêm trọng khác. Không thay đổi những cài đặt hay nhập dữ liệu khi đang lái xe. " +
                    "Dừng xe ở khu vực an toàn và hợp pháp trước khi sử dụng ứng dụng. Những điều này là " +
                    "quan trọng vì khi cài đặt mới hay thay đổi chức năng của ứng dụng, bạn có thể bị mất " +
                    "tập trung và có thể khiến bạn rời tay khỏi vô-lăng.<br/><br/>\n" +
                    "        <b>Lộ trình an toàn</b><br/><br/>\n" +
                    "        Giữ tay bạn ở trên vô-lăng và mắt bạn theo dõi đường đi khi đang sử dụng Dịch vụ này. " +
                    "Lái xe khi mất tập trung có thể dẫn tới mất kiểm soát phương tiện, tai nạn và chấn thương. " +
                    "Contoso Labs khuyến khích lái xe chú ý cao độ khi sử dụng bất kì thiết bị nào có khả năng " +
                    "làm mất tập trung. Trách nhiệm cơ bản của lái xe là việc vận hành xe của họ một cách " +
                    "an toàn.<br/><br/>\n" +
                    "        Luôn theo dõi biển báo, phán đoán của bản thân và tuân theo luật giao thông. " +
                    "Bất kì chức năng chỉ đường nào chỉ được cung cấp với mục đích trợ giúp. Quyết định " +
                    "lái xe của bạn dựa trên sự quan sát vào điều kiện xung quanh, luật giao thông hiện hành. " +
                    "Bất kì chức năng nào đều không thể thay thế cho phán đoán cá nhân của bạn. Bất kì gợi ý " +
                    "lộ trình đều không thay thế được cho luật giao thông hiện hành hay phán đoán cá nhân " +
                    "hay hiểu biết về kinh nghiệm lái xe an toàn. Không đi theo gợi ý lộ trình nếu không an toàn và " +
                    "trái luật, nếu bạn bị đặt trong tình huống không an toàn, hoặc nếu bạn bị chuyển hướng " +
                    "tới khu vực mà bạn cho rằng không an toàn. Người lái xe là người cuối cùng chịu " +
                    "trách nhiệm cho sự an toàn của phương tiện vậy nên họ phải là người đánh giá xem đi " +
                    "theo hướng dẫn có an toàn hay không.<br/><br/>\n" +
                    "        <b>Bản đồ có thể thiếu chính xác</b><br/><br/>\n" +
                    "        Bản đồ được sử dụng trong Dịch vụ có thể không chính xác bởi sự thay đổi đường xá, " +
                    "phương tiện điều khiển giao thông hay điều kiện lái xe.<br/><br/>\n" +
                    "        <b>Thu phí dịch vụ</b><br/><br/>\n" +
                    "        Contoso Labs có thể kết thúc thời hạn thử nghiệm dịch vụ uConnect bất cứ thời điểm nào " +
                    "và tiến hành thông báo và thu phí dịch vụ này. Người dùng có thể quyết định tiếp tục sử dụng " +
                    "hoặc hủy dịch vụ uConnect<br/><br/>\n" +
                    "        <b>Điều khoản sử dụng Google map cho người dùng cuối</b><br/><br/>\n" +
                    "        Bằng việc sử dụng Google Maps API được trang bị trong ứng dụng này, " +
                    "bạn đã đồng ý giới hạn bởi Điều khoản sử dụng của Google " +
                    "(http://www.google.com/help/terms_maps.html)<br/><br/>\n" +
                    "        © 2017 Contoso Labs. All rights reserved<br/><br/>"));

        } else {
            // English counterpart of the Vietnamese text with the same section order and markup;
            // editing one branch does not update the other, so both need matching changes.
            contentView.setText(Html.fromHtml("<b>THE UCONNECT SERVICES</b> ARE PROVIDED EXCLUSIVELY BY " +
                    "CONTOSO LABS, AND NATIONAL SERVICE PROVIDERS SELECTED BY CONTOSO LABS<br/><br/>\n" +
                    "        Your access to and use of the Services are subject to Terms and Conditions of Use " +
                    "and all policies and guidelines, hereafter collectively CONTOSO LABS the \"Terms and Conditions\"<br/><br/>\n" +
                    "        A copy of these Terms and Conditions is also available into the Settings menu of uConnect mobile application. " +
                    "CONTOSO LABS uses reasonable endeavors to ensure that the data on this mobile application " +
                    "is accurate and to correct any errors or omissions as soon as practicable after being notified " +
                    "of them. However, we do not guarantee that the application will be fault free and we do not " +
                    "accept liability for any errors or omissions. Due to the nature of technologies used to deliver " +
                    "the mobile application including, without limitation the Global Positioning System (“GPS”) satellite " +
                    "signals, wireless (“GSM”) and landline communication networks, and the electronic transmission of " +
                    "data over the Bluetooth and Internet, any liability we may have for any losses or claims arising " +
                    "from an inability to access the mobile application, or from any use of the mobile application or " +
                    "reliance on the data transmitted to the fullest extent permissible by law.<br/><br/>\n" +
                    "        <b>Vehicle Safety Warning</b><br/><br/>\n" +
                    "        Operating certain parts of this system beyond \"Driving mode\" while " +
                    "driving can distract your attention away from the road and possibly cause " +
                    "an accident or other serious consequences. Do not change system settings or " +
                    "enter data while driving. Stop the vehicle in a safe and legal manner " +
                    "before attempting these operations. This is important since while setting up " +
                    "or changing some functions you might be required to distract your attention " +
                    "away from the road and remove your hands from the wheel. <br/><br/>\n" +
                    "        <b>Route Safety</b><br/><br/>\n" +
                    "        When using the Services maintain your hands on the wheel and your eyes " +
                    "on road. Driving while distracted can result in loss of vehicle control, accident " +
                    "and injury. CONTOSO LABS strongly recommends that drivers use extreme caution when " +
                    "using any device that may take their focus off the road. The driver’s primary " +
                    "responsibility is the safe operation of their vehicle.<br/><br/>\n" +
                    "        Always use street signs, good judgment and obey traffic laws. Any navigation " +
                    "features are provided only as aids. Make your driving decisions based on your observations " +
                    "of local conditions and existing traffic regulations. Any such feature is not a substitute " +
                    "for your personal judgment. Any route suggestions should never replace any local traffic " +
                    "regulations or your personal judgment or knowledge of safe driving practices. Do not follow " +
                    "the route suggestions if doing so would result in an unsafe or illegal manoeuvre, if you would " +
                    "be placed in an unsafe situation, or if you would be directed into an area that you consider unsafe. " +
                    "The driver is ultimately responsible for the safe operation of the vehicle and therefore, must evaluate " +
                    "whether it is safe to follow the suggested directions.<br/><br/>\n" +
                    "        <b>Potential Map Inaccuracy</b><br/><br/>\n" +
                    "        Maps used by the Services may be inaccurate because of changes in roads, traffic controls or driving conditions.<br/><br/>\n" +
                    "        <b>Service charges</b><br/><br/>\n" +
                    "        Contoso Labs keeps the right to ending the uConnect BETA version anytime, to charge the uConnect service fee under uConnect policy. The existing users can make decision to continue to use service or unregister uConnect<br/><br/>\n" +
                    "        <b>Google Maps End User Terms</b><br/><br/>\n" +
                    "        By using Google Maps API Implementation included in this application, you are agreeing to be bound by Google’s Terms of Use (http://www.google.com/help/terms_maps.html).<br/><br/>\n" +
                    "        © 2017 Contoso Labs. All rights reserved<br/><br/>"));
        }

        // The same inflated view stored in rootView is returned, which is what getView yields
        // later in onResume.
        return rootView;
    }

    /**
     * Re-arms Back handling every time the fragment resumes; setOnKeyListener replaces any earlier
     * listener, so repeated resumes still leave a single listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Without being focusable in touch mode, the view could not keep focus after a touch, and
        // key events would not reach the listener below.
        getView().setFocusableInTouchMode(true);
        // Key events are delivered to the focused view, so focus is requested here for the
        // listener to receive the Back key.
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Acting only on ACTION_UP means one Back press opens the configuration screen
                // once, although the key also produces an ACTION_DOWN event.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                    // A fresh configuration fragment is built on each Back release and shown
                    // without arguments.
                    ConfigFragment fragment = new ConfigFragment();
                    // The toolbar title comes from the config string resource, so it follows the
                    // app's resource locale rather than the language preference used for the text
                    // above.
                    showFragment(fragment, getResources().getString(R.string.config), null);
                }
                // Returning true for every key event consumes all of them, including the
                // ACTION_DOWN of Back and any non-Back keys, so the activity's default Back
                // handling does not run while this view has focus.
                return true;
            }
        } );
    }
}
