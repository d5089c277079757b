/*
 * Serves beamer configuration per user and per page from a clustered cache, and builds an entry
 * through BeamerXrayService when it is missing. The cache key pairs the logged-in user's key with
 * a page constant. removeCacheForUserIdAndPageEnum evicts one such entry, so the next read
 * rebuilds it. Every read from the cache then overwrites the language and notification flags with
 * current values. Callers with no logged-in user never touch the cache.
 */
package com.soldara.raven.beamer;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import io.atlassian.fugue.Pair;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.beamer.notification.NotificationSettingBean;
import com.soldara.raven.beamer.notification.NotificationSettingService;
import com.soldara.raven.configuration.RavenConfiguration;
import com.soldara.raven.util.UserUtil;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

@RavenComponent
public class BeamerCacheServiceImpl implements BeamerCacheService {
    private final CacheManager cacheManager;

    private final BeamerXrayService beamerXrayService;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    private static final String DEFAULT_LANGUAGE = "en";
    private static final String[] languages = {"fr", DEFAULT_LANGUAGE, "de", "es"};
    /**
     * Keyed by user key and page. Values are loaded lazily by getBeamerConfigurationCache and
     * expire 30 minutes after they are written.
     */
    private final Cache<Pair<String, BeamerXrayPageEnum>, BeamerXrayDto> beamerXrayDtoCache;
    private final RavenConfiguration ravenConfiguration;
    private final NotificationSettingService notificationSettingService;

    public BeamerCacheServiceImpl(CacheManager cacheManager, BeamerXrayService beamerXrayService, JiraAuthenticationContext jiraAuthenticationContext, RavenConfiguration ravenConfiguration, NotificationSettingService notificationSettingService) {
        this.cacheManager = cacheManager;
        this.beamerXrayService = beamerXrayService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;

        // Must run after cacheManager is assigned, because createCache reads it. beamerXrayService
        // is only reached later, when the loader runs on a miss.
        this.beamerXrayDtoCache = createCache();
        this.ravenConfiguration = ravenConfiguration;
        this.notificationSettingService = notificationSettingService;
    }

    /**
     * Gets the beamer configuration, from the cache when a user is logged in.
     */
    @Override
    public BeamerXrayDto getBeamerConfiguration(BeamerXrayPageEnum beamerXrayPageEnum){
        Optional<ApplicationUser> user = UserUtil.getLoggedInUserOpt();
        if(user.isPresent()) {
            Pair<String, BeamerXrayPageEnum> pair = Pair.pair(user.get().getKey(), beamerXrayPageEnum);
            // A miss calls the loader registered in createCache, which builds the DTO from this
            // user key and the page constant's name.
            BeamerXrayDto beamerXrayDto = beamerXrayDtoCache.get(pair);
            NotificationSettingBean notificationSettingBean = notificationSettingService.getNotificationSetting();
            // Set again on every call, so the returned DTO shows the current locale and
            // notification settings rather than those captured when the entry was loaded, up to 30
            // minutes earlier.
            beamerXrayDto.setJiraLang(getUserLanguage());
            beamerXrayDto.setNotificationEnabled(ravenConfiguration.isBeamerNotificationEnabled() && notificationSettingBean.getIsNotificationEnabled());
            beamerXrayDto.setNotificationButtonEnabled(ravenConfiguration.isBeamerNotificationButtonEnabled() && notificationSettingBean.getIsNotificationButtonEnabled());
            return beamerXrayDto;
        }
        else{
            // With no user, a fresh DTO with an empty user id is built on every call, and nothing
            // is cached.
            return beamerXrayService.getBeamerConfiguration("", beamerXrayPageEnum.name());
        }
    }

    @Override
    public void removeCacheForUserIdAndPageEnum(Pair<String, BeamerXrayPageEnum> pair) {
        beamerXrayDtoCache.remove(pair);
    }

    @NotNull
    private BeamerXrayDto getBeamerConfigurationCache(Pair<String, BeamerXrayPageEnum> p) {
        return beamerXrayService.getBeamerConfiguration(p.left(), p.right().name());
    }

    private Cache<Pair<String, BeamerXrayPageEnum>, BeamerXrayDto> createCache() {
        // Remote cache shared across cluster nodes. A change on one node invalidates the other
        // nodes' copies instead of copying the value to them.
        CacheSettings cacheSettings = new CacheSettingsBuilder()
                .remote()
                .replicateViaInvalidation()
                .expireAfterWrite(30, TimeUnit.MINUTES)
                .build();

        return cacheManager.getCache(
                BeamerCacheService.class.getName().concat(".name"),
                p -> getBeamerConfigurationCache(p),
                cacheSettings
        );
    }

    /**
     * Maps the language of the context locale to a supported code and falls back to en: a de
     * locale gives de, and an it locale gives en.
     */
    private String getUserLanguage() {
        String userLanguage = jiraAuthenticationContext.getLocale().getLanguage();
        if(Arrays.asList(languages).contains(userLanguage))
            return userLanguage;
        else
            return DEFAULT_LANGUAGE;
    }
}
